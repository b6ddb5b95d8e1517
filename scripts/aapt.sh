#!/usr/bin/env bash
# Takes the AARs that Maven copied to target/aars apart, puts their classes on the classpath
# (target/classes), and has Debian's aapt make R for the app and every library package, and the
# resource APK that Robolectric loads. Then writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt cannot read <id name="x"/> in values files.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ralrelin.digitokiql
CFG
