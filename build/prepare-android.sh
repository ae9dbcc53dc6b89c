#!/usr/bin/env bash
# Android build step that Maven lacks (run by the pom at generate-sources, from the project root):
# puts the classes of every AAR in target/aar on the class path (target/classes), links the app's
# res with the AARs' res into target/resources.ap_ with Debian's aapt, writes R for the app and
# each library package, and tells Robolectric where the linked resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
out=$target/aar-unpacked
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$out"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "${out:?}/$name"
    unzip -q -o "$aar" -d "$out/$name"
    [ -f "$out/$name/classes.jar" ] && unzip -q -o "$out/$name/classes.jar" -d "$target/classes"
    if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
        res_args+=(-S "$out/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galsabex.ski
PROPS
