#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar, puts their classes
# into target/classes, and makes the resource apk and the R classes with Debian's aapt, with the
# properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt knows no <id name="…"/>.
sed -i 's/<id name=/<item type="id" name=/' "$t"/aar/*/res/values/values.xml
mkdir -p "$t/generated-sources/r" "$t/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/android-all-14-robolectric-10818077.jar" \
  2> "$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.melralix.bnk
EOF
