#!/usr/bin/env bash
# Run by Maven before compiling: Debian's aapt builds the app's resources with Capacitor's and the
# AARs' (copied into target/aar) into target/app.ap_ and writes their R classes; the AARs' classes
# go into target/classes, and Robolectric's test_config.properties names what it needs.
set -euo pipefail
cd "$(dirname "$0")"
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf target/res target/generated-sources/r
mkdir -p target/res target/generated-sources/r target/classes target/test-classes/com/android/tools
args=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  [ -d "$aar/res" ] || continue
  # aapt 1 knows neither <id name=".."/> nor API 30's android:lStar.
  cp -r "$aar/res" "target/res/${aar##*/}"
  find "target/res/${aar##*/}" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  args+=(-S "target/res/${aar##*/}")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
# Debian's aapt (API 29) knows no "microphone" service type; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m -M target/AndroidManifest.xml "${args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ \
  -J target/generated-sources/r --extra-packages "$packages"
# The app's R is src/main/java/com/zalvatix/app/R.java.
rm target/generated-sources/r/com/zalvatix/app/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.ap_
android_merged_assets=$cap/assets
android_custom_package=com.zalvatix.app
PROPS
