/*
 * Checks PhoneNormalizer's table of inputs, including blank input and the country code 55. The
 * code is dropped only when the length fits, so 551133334444 loses it but 5599999 and
 * 55119999999999 keep it. A leading zero is dropped from 011 but kept in 099999999. Numbers match
 * when they are equal or when one is a suffix of the other within the same area code.
 */
package com.sellatra.app

import com.sellatra.app.util.PhoneNormalizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNormalizerTest {

    @Test
    fun normalizeStripsFormattingCountryCodeAndLeadingZero() {
        val cases = mapOf(
            null to "",
            "  " to "",
            "+55 (11) 99999-9999" to "11999999999",
            "551133334444" to "1133334444",
            "5599999" to "5599999",
            "55119999999999" to "55119999999999",
            "011 99999-9999" to "11999999999",
            "099999999" to "099999999"
        )
        // Each input is the assertion message, so a failing case names itself.
        cases.forEach { (input, expected) -> assertEquals("$input", expected, PhoneNormalizer.normalize(input)) }
    }

    @Test
    fun areNumbersEqualMatchesByNormalFormOrSuffixWithinTheSameAreaCode() {
        assertTrue(PhoneNormalizer.areNumbersEqual("+55 11 99999-9999", "11999999999"))
        // A nine-digit local number matches the same number given with area code 11.
        assertTrue(PhoneNormalizer.areNumbersEqual("999999999", "11999999999"))
        assertFalse(PhoneNormalizer.areNumbersEqual("11999999999", "21999999999"))
        // Two empty numbers do not count as equal.
        assertFalse(PhoneNormalizer.areNumbersEqual("", ""))
        // A seven-digit number is not matched as the suffix of a different one.
        assertFalse(PhoneNormalizer.areNumbersEqual("9999999", "1999999"))
        assertFalse(PhoneNormalizer.areNumbersEqual("11999999999", "11999999998"))
    }
}
