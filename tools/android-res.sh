#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (packages aapt, android-framework-res): puts every AAR's
# classes on the class path (target/classes), compiles src/main/res with the AARs' res into the resource apk,
# generates the libraries' R classes, and writes Robolectric's test_config.properties. Run by the Maven build.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
rm -rf "$gen" "$target/aar-res"
mkdir -p "$gen" "$target/aar-res" "$target/classes" "$target/test-classes/com/android/tools"

for file in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  if [ -f "$aar/classes.jar" ]; then
    unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
    unzip -qo "$aar/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # This aapt is older than the AARs: <id name=".."/> and the API-31 attribute android:lStar are not known to it.
    cp -r "$aar/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e 's#\s*android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$target/aar-res/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The app's R is src/main/java/com/evdabex/config/R.java (its ids are pinned in res/values/public.xml).
rm -f "$gen/com/evdabex/config/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.evdabex.config
PROPS
