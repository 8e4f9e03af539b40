#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar
# (their classes into target/classes), generates R with Debian's aapt for the app, the SDK and each
# AAR that has resources, packs the resource apk, writes Robolectric's test_config.properties and
# makes the stand-in server's key store (its hosts as SANs) that the tests and the start trust.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="${NORDENO_TARGET:-$base/target}"
unpacked="$target/aar-unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages="com.nordeno.android.sdk"
for aar in "${NORDENO_AARS:-$target/aar}"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            # 11: the jar held nothing but META-INF
            unzip -qq -o "$dir/classes.jar" -x "META-INF/*" -d "$target/classes" 2>/dev/null || [ $? -eq 11 ]
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

# aapt does not fill manifest placeholders: the application id is the manifest's package.
manifest="$target/AndroidManifest.xml"
app_id=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
sed "s/\${applicationId}/$app_id/g" "$base/src/main/AndroidManifest.xml" > "$manifest"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" "${res_args[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$app_id
PROPS

store="${NORDENO_STORE:-$target/stub-server.p12}"
if [ ! -f "$store" ]; then
    sans=$(grep -v '^#' "$base/stubs/hosts" | awk 'NF>1 {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=localhost" -ext "san=${sans}ip:127.0.0.1" \
        -storetype PKCS12 -keystore "$store" -storepass nordeno -keypass nordeno >/dev/null 2>&1
fi
