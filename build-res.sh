#!/usr/bin/env bash
# Resources for the build: Debian's aapt makes R (for com.alralia and for each support library
# package) and the resource APK that Robolectric reads, from src/main/res and the res/ of the
# AARs that Maven copied to target/aar; each AAR's classes.jar is unpacked onto the class path
# (those of the test AARs in target/aar-test into target/aar-test-classes, on surefire's class path).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
mkdir -p "$t/classes" "$t/aar-test-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() {
    for file in "$t/$1"/*.aar; do
        mkdir -p "${file%.aar}" && (cd "${file%.aar}" && jar xf "$file")
    done
}
unpack aar
unpack aar-test
for aar in "$t"/aar/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    [ -f "$aar/classes.jar" ] && (cd "$t/classes" && jar xf "$aar/classes.jar")
done
for aar in "$t"/aar-test/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$t/aar-test-classes" && jar xf "$aar/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.alralia
EOT
