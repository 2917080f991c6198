#!/usr/bin/env bash
# Build step that Gradle's Android plugin would do, run by Maven at generate-sources:
# unpacks the AARs that Maven copied to target/aar (their classes go to target/classes),
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.ap_, writes the libraries' R classes, and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-res" "$gen"
mkdir -p "$target/aar-res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-res/$name
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither <id name="x"/> nor android:lStar (API 31); R is mended below.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$capacitor/assets" \
    -I "$framework" --extra-packages "$packages" \
    -J "$gen" -F "$target/resources.ap_"

# The committed R.java is the app's own.
rm -f "$gen/com/ellavia/uatt2o/R.java"

# Put android:lStar (0x01010647) back into ColorStateListItem after android:alpha, in id order,
# and shift the later indices.
for r in $(find "$gen" -name R.java); do
    awk '
        inArray { sub(/0x0101031f, /, "0x0101031f, 0x01010647, "); inArray = 0 }
        /int\[\] ColorStateListItem = \{/ { inArray = 1 }
        /int ColorStateListItem_[A-Za-z_]+ = [2-9];/ { n = substr($NF, 1, length($NF) - 1) + 1; sub(/= [0-9]+;/, "= " n ";") }
        { print }
        /int ColorStateListItem_android_alpha = 1;/ { print "        public static final int ColorStateListItem_android_lStar = 2;" }
    ' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$capacitor/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.ellavia.uatt2o
EOF
