#!/usr/bin/env bash
# Run by the build (pom.xml) after the AndroidX AARs are copied to target/aar/{main,test}:
# unpacks them, puts their classes on the class paths, packages src/main/res with their res
# into target/resources.apk, writes their R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
framework=${1:?framework-res.apk}
out=target
res_args=()
packages=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    dir="$out/aar/unpacked/$name"
    [ "$scope" = test ] && [ -e "$out/aar/main/$name.aar" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    classes="$out/classes"
    [ "$scope" = test ] && classes="$out/test-classes"
    mkdir -p "$classes"
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$lib" ] && (cd "$classes" && jar xf "$OLDPWD/$lib")
    done
    rm -rf "$classes/META-INF"
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
        # aapt 1 wants the <item type="id"> form of ids
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -x -M src/build/fgs-types/AndroidManifest.xml -S src/build/fgs-types/res \
    -F "$out/fgs-types.apk"
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$out/fgs-types.apk" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 |
    { grep -v 'ResourceType W' || true; } # lookups that fall through fgs-types to the framework
# the committed R.java keeps the app's own ids
rm "$out/generated-sources/r/com/dravabex/shequ/R.java"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.dravabex.shequ
PROPS
