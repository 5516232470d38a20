#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path, and makes
# R and the resource table with Debian's aapt from src/main/res and every AAR's res.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aars/unpacked $T/generated-sources/r
mkdir -p $T/aars/unpacked $T/classes $T/test-classes $T/generated-sources/r

unpack_classes() { # jar, destination
    local list; list=$(unzip -Z1 "$1")
    if grep -q '^META-INF/' <<< "$list"; then
        grep -qv '^META-INF/' <<< "$list" && unzip -qo "$1" -x 'META-INF/*' -d "$2"
    else
        unzip -qo "$1" -d "$2"
    fi
}

res_args=()
packages=()
for aar in $T/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/unpacked/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_classes "$jar" $T/classes; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# test-only AARs (androidx.test:monitor and the like, which Robolectric needs)
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    dir=$T/aars/unpacked/test-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" $T/test-classes
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.example\.yamen\.rassed$' | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.example.yamen.rassed
PROPS
