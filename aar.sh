#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Maven puts no AAR on a class path, so this unpacks
# each AAR that the build copied to target/aars, puts its classes in target/classes (main) or
# target/test-classes (test), and runs Debian's aapt on the app's res and every AAR's res: it makes
# R for each package and the resource APK (manifest, resources, assets) that Robolectric reads.
set -euo pipefail
target="$PWD/target"
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"

res=(-S src/main/res)
packages=()
for scope in main test; do
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for aar in $(find "$target/aars/$scope" -name '*.aar' | sort); do
        dir="$target/aar/$(dirname "${aar#$target/aars/}")"
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

cp src/main/assets/* "$target/assets/"
cp "$(find "$target/jquery" -name jquery.min.js)" "$target/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quabedor.chromewebstoredeveloperdashboard
EOF
