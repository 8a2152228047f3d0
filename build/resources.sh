#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path folders,
# builds the resource table with Debian's aapt and the R classes of every library package, and
# tells Robolectric where the manifest and the resource table are.
# Argument: the framework-res.apk that aapt links against.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # the test scope holds the main AARs too
        [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir=$target/aar/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt 10 reads neither <id name=".."/> nor API 31's android:lStar
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
            res_dirs+=(-S "$dir/res")
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$framework" -J "$target/generated-sources/aapt" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's own R.java is in src/main/java, its ids pinned by res/values/public.xml.
rm -f "$target/generated-sources/aapt/ru/solletor/app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.solletor.app
PROPS
