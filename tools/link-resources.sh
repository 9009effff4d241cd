#!/usr/bin/env bash
# Links the app's res with Capacitor's and the AARs' res using Debian's aapt (v1) into one resource
# apk, writes R for every library package, and writes Robolectric's test_config.properties.
# Run by Maven (generate-sources); the AARs are copied to target/aar by maven-dependency-plugin.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
T=$root/target
AAR=$T/aar
CAP=$root/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

[ -d "$CAP" ] || npm ci --no-audit --no-fund

# Unpack each AAR once, then mend the three resource quirks that aapt v1 (API 29 framework) rejects.
packages=(com.getcapacitor.android)
res_dirs=()
for aar in "$AAR"/*.aar; do
    dir=${aar%.aar}
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] || (cd "$dir" && jar cf classes.jar -C /dev/null . 2>/dev/null || zip -q classes.jar -r /dev/null)
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            rm -rf "$dir/res/values-v31"
            [ "$(basename "$dir")" != core ] || sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$dir/res/values/values.xml"
        fi
        touch "$dir/.unpacked"
    fi
    case "$(basename "$dir")" in monitor|work-testing) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Assets: the app's, Capacitor's native-bridge.js; the test copy adds src/test/assets (the stub server's URL).
rm -rf "$T/assets" "$T/test-assets" "$T/generated-sources/r"
mkdir -p "$T/assets" "$T/generated-sources/r" "$T/robolectric" "$T/test-classes/com/android/tools"
cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"
cp -r "$T/assets" "$T/test-assets"
[ ! -d src/test/assets ] || cp -r src/test/assets/. "$T/test-assets/"

# Tests and the start run the app as a debug build.
sed 's#<application#<application android:debuggable="true"#' src/main/AndroidManifest.xml > "$T/robolectric/AndroidManifest.xml"

link() {
    aapt package -f --auto-add-overlay --no-version-vectors -I "$FRAMEWORK" -M src/main/AndroidManifest.xml \
        -S src/main/res -S "$CAP/res" "${res_dirs[@]}" "$@"
}
link -m -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -A "$T/assets" -F "$T/app-resources.ap_"
link --debug-mode -A "$T/test-assets" -F "$T/test-resources.ap_"
# The committed src/main/java/app/solrilin/ir/R.java is the app's R (res/values/public.xml pins its ids).
rm -f "$T/generated-sources/r/app/solrilin/ir/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/test-resources.ap_
android_merged_manifest=$T/robolectric/AndroidManifest.xml
android_custom_package=app.solrilin.ir
PROPS
