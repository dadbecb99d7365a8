#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path (runtime AARs into
# target/classes, test-only ones into target/test-classes), links the app's and the AARs'
# resources with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$PWD/target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$aars/res"

unpack_classes() { # aar, destination
    local tmp
    tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -rf "$tmp"
}

res_args=()
packages=()
for aar in "$aars"/main/*.aar; do
    unpack_classes "$aar" "$target/classes"
    name=$(basename "$aar" .aar)
    dir=$aars/res/$name
    unzip -qo "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt 1 does not take the <id name="x"/> short form.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$aars"/test/*.aar; do
    [ -e "$aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
# R.java in src/main/java stays as written; res/values/public.xml pins the same values.
rm -f "$target/generated-sources/r/net/calnenia/app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.apk
android_custom_package=net.calnenia.app
EOF
