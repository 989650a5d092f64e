#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes next to the app's, so javac and surefire
# see them) and links src/main/res with their res through Debian's aapt into target/resources.ap_.
# The committed R classes of the app and of androidx.recyclerview stay the R classes; aapt writes the
# R of every other library package. Robolectric finds the result through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
resdirs=() packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$t/aar-x/$name"
    unzip -q -o "$aar" -d "$t/aar-x/$name"
    [ -f "$t/aar-x/$name/classes.jar" ] && unzip -q -o "$t/aar-x/$name/classes.jar" -d "$t/classes"
    [ -d "$t/aar-x/$name/res" ] && resdirs+=(-S "$t/aar-x/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-x/$name/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_" --extra-packages "$extra"
rm -f "$t/generated-sources/aapt/com/garbevia/bestring/kds/R.java" \
      "$t/generated-sources/aapt/androidx/recyclerview/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.garbevia.bestring.kds
PROPS
