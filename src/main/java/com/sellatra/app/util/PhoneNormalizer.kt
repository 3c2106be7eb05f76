package com.sellatra.app.util

object PhoneNormalizer {
    /**
     * Normalizes phone numbers to a consistent format for comparison:
     * - Removes all non-numeric characters
     * - Strips common country prefix (55 for Brazil)
     * - Strips a leading zero from longer numbers
     */
    fun normalize(phoneNumber: String?): String {
        // Null or blank input yields an empty string, which areNumbersEqual treats as never
        // matching.
        if (phoneNumber.isNullOrBlank()) return ""

        // 1. Strip all non-digit characters (e.g., "+55 (11) 99999-9999" -> "5511999999999")
        var clean = phoneNumber.filter { it.isDigit() }

        // 2. Handle Brazilian Country Code (55)
        // If the number starts with 55 and has 12 or 13 digits, it's likely a BR number with country code.
        // Regular numbers in BR have 10 or 11 digits (with DDD).
        if (clean.startsWith("55") && (clean.length == 12 || clean.length == 13)) {
            // Example: "5511999999999" (13 digits) becomes "11999999999"; other lengths keep a
            // leading 55.
            clean = clean.substring(2)
        }

        // 3. Handle local zeros (e.g., 011 99999-9999)
        if (clean.startsWith("0") && clean.length > 9) {
            // Example: "011999999999" becomes "11999999999"; numbers of 9 digits or fewer keep
            // their zero.
            clean = clean.substring(1)
        }

        return clean
    }

    /**
     * Checks if two phone numbers are equivalent using normalization.
     */
    fun areNumbersEqual(num1: String, num2: String): Boolean {
        val n1 = normalize(num1)
        val n2 = normalize(num2)
        // Empty results return false, so two blank inputs are not considered equal.
        if (n1.isEmpty() || n2.isEmpty()) return false

        // Direct match of normalized strings
        if (n1 == n2) return true

        // If both have at least 8 digits, compare the last 8 digits.
        val shorterLength = minOf(n1.length, n2.length)
        // Shorter numbers can only match by exact equality above.
        if (shorterLength >= 8) {
            val endings1 = n1.takeLast(8)
            val endings2 = n2.takeLast(8)
            // Example: "999999999" matches "11999999999" because one side is shorter than 10
            // digits.
            if (endings1 == endings2) {
                // If lengths are < 10, a match of the ending 8 digits (suffix) is enough.
                if (n1.length < 10 || n2.length < 10) return true
                
                // For full length phone numbers, if they match by last 8, check area code (DDD)
                val areaCode1 = n1.substring(0, 2)
                // Example: "11999999999" and "21999999999" share the last 8 digits but differ in
                // the first two, so they are not equal.
                val areaCode2 = n2.substring(0, 2)
                return areaCode1 == areaCode2
            }
        }

        return false
    }
}
