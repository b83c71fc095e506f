#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs onto the class path,
# makes R and the resource package with Debian's aapt, writes Robolectric's test_config.properties
# and builds the native upgrade-library stand-in (stubs/native).
# Arguments: build directory, framework-res.apk, JDK home.
set -euo pipefail
B=$1 FRAMEWORK=$2 JDK=$3
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/native"

res=(-S src/main/res) packages=()
unpack() { # aar folder, classes folder
    for aar in "$B/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$B/aar/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
            done
        fi
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
}
unpack main "$B/classes"
unpack test "$B/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
# The project keeps its own com.mitaza.doorbell.Manifest (JPUSH_MESSAGE).
rm -f "$B/generated-sources/r/com/mitaza/doorbell/Manifest.java"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mitaza.doorbell
PROPS

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$B/native/libUpgradeFileLib.so" stubs/native/UpgradeFileLib.c -lpthread
