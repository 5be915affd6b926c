#!/usr/bin/env bash
# Run by pom.xml before compiling (argument: Capacitor's src/main). It unpacks each AAR that Maven
# copied to target/aars: its classes into target/classes, where javac and the tests see them, and its
# resources into target/aar. Debian's aapt (Android 10 level) then links the app's resources with
# Capacitor's and the libraries' into target/resources.apk, with the app's assets and Capacitor's
# native-bridge.js, and writes R for every package. Robolectric finds that apk through
# com/android/tools/test_config.properties.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -d "$d/res" ] || continue
  # What aapt v1 cannot read: the <id> tag, folders for API 30 and above, and the lStar attribute
  # (a library attribute of the same field name stands for it).
  rm -rf "$d"/res/values-v3*
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
  res+=(-S "$d/res")
done
cp -r src/main/assets/. $t/assets/
cp "$cap/assets/native-bridge.js" $t/assets/
# Attributes above Android 10 are left out of the copy that aapt reads.
sed -e 's/ *android:enableOnBackInvokedCallback="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$pkgs" -F $t/resources.apk
echo "android_resource_apk=$(pwd)/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
