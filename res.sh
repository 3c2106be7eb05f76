#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the classpath, makes R and target/resources.ap_ with Debian's aapt, and writes
# the config by which Robolectric finds the app's manifest and resources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for f in "$T"/aar-all/*.aar; do
  n=$(basename "$f" .aar) d="$T/aar/$n"
  unzip -qo "$f" -d "$d"
  out="$T/test-classes"; [ -f "$T/aar-main/$n.aar" ] && out="$T/classes"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither AAPT2's <id name=""/> shorthand nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core's bytecode still reads the dropped attribute's index: give it that of ColorStateListItem_lStar.
sed -i -E 's/^([[:space:]]*public static (final )?int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\3;/' \
  "$T/generated-sources/r/androidx/core/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sellatra.app
CONF
