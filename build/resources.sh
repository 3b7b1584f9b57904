#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (pom.xml) onto the class paths, then has Debian's aapt write R.java for the
# app and for every AAR with resources, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
aars=$target/aar
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # unpack AAR_FILE CLASS_DIR
    local name dir
    name=$(basename "$1" .aar)
    dir=$aars/$name
    if [ ! -e "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip exits 11 for a jar that holds nothing but META-INF
            [ ! -e "$jar" ] || unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
        done
        touch "$dir/.unpacked"
    fi
}

packages=()
resources=()
for aar in "$target"/aar-files/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$aars/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aar-files/all/*.aar; do
    [ -e "$target/aar-files/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -A src/main/assets -J "$target/generated-sources/r" -F "$target/resources.ap_"
# the app's own Manifest class is in src/main/java
rm -f "$target/generated-sources/r/com/melravio/tajmahal/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melravio.tajmahal
PROPS
