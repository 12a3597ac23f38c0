#!/usr/bin/env bash
# Unpacks each AAR that the pom copied to TARGET/aars (its classes go to TARGET/classes, which is on
# the compile and test class path), then packages the project's res with the unpacked AARs' res (Debian's aapt), writes R for the app's
# package, for every package the code names and for each AAR's package, and tells Robolectric where
# the resource apk, manifest and assets are.  Usage: aapt.sh TARGET_DIR
set -euo pipefail
target=$1
here=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
# R packages the code imports besides the app's own (AndroidManifest.xml's package)
packages=com.galvivo.ui:com.galvivo.promotion:com.galvivo.service:com.galvivo.authv4:com.galvivo.authv4.realnameverification

mkdir -p "$target/classes"
for file in "$target"/aars/*.aar; do
  dir="${file%.aar}"
  if [ ! -f "$target/classes/.$(basename "$dir")" ] || [ "$file" -nt "$target/classes/.$(basename "$dir")" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
    # Debian's aapt reads ids only in their old form: <item type="id" name="x"/>
    if [ -d "$dir/res/values" ]; then sed -i 's|<id name=|<item type="id" name=|g' "$dir"/res/values/*.xml; fi
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'; fi
    touch "$target/classes/.$(basename "$dir")"
  fi
done

res=()
if [ -d "$here/src/main/res" ]; then res+=(-S "$here/src/main/res"); fi
for aar in "$target"/aars/*/; do
  if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && [ -d "$aar/res" ]; then packages="$packages:$pkg"; fi
  fi
done

mkdir -p "$target/generated-sources/r" "$target/resources" "$target/test-classes/com/android/tools"
assets="$here/src/main/assets"
mkdir -p "$assets"
aapt package -f -m --auto-add-overlay \
  -M "$here/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$target/resources/resources.ap_
android_merged_assets=$assets
PROPS
