#!/bin/sh
# Run by Maven (generate-sources) after maven-dependency-plugin has copied the AARs to target/aars
# (main) and target/test-aars (test): unzips them, puts their classes on the class path (target/classes
# and target/test-classes are on Maven's class paths), runs aapt for R.java + the resource apk, and
# points Robolectric at them.
set -e
T=target PKG=ru.allaro.fakecall FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES="-S src/main/res" PKGS=""
for a in $T/aars/*.aar $T/test-aars/*.aar; do unzip -qo $a -d ${a%.aar}; done
for d in $T/aars/*/; do
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d $d/res ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n1)"
done
for d in $T/test-aars/*/; do unzip -qo $d/classes.jar -d $T/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW $RES \
  --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.apk" $PKG > $T/test-classes/com/android/tools/test_config.properties
