#!/bin/sh
# Makes R.java for the app (eu.brisario.photomap.pro, with the R packages the code imports, app and
# resources) and for every unpacked AAR from src/main/res and the AARs' res/, packs the resources
# into target/resources.apk and tells Robolectric where they are (test_config.properties).
set -e
cd "$(dirname "$0")"
top=$(cd .. && pwd)
aars=$top/aars/target/unpacked
gen=target/generated-sources/r
mkdir -p $gen target/test-classes/com/android/tools
res=""
packages="app:resources"
for d in $aars/*; do
    [ -d $d/res ] && res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m -J $gen -M $top/src/main/AndroidManifest.xml -S $top/src/main/res $res \
    --auto-add-overlay --extra-packages $packages \
    -A $top/src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/target/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=eu.brisario.photomap.pro
PROPS
