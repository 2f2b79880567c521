#!/usr/bin/env bash
# Build step that pom.xml runs before compiling: unpacks the support library's AARs (the main ones'
# classes into target/classes, the test-only ones' into target/test-classes), has Debian's aapt
# make R and a resource APK from src/main/res and the main AARs' res, and points Robolectric at
# them through com/android/tools/test_config.properties.
set -e
T=target
R=$T/generated-sources/r
RES=()
PACKAGES=""
mkdir -p $T/aars/unpacked $T/classes $T/test-classes/com/android/tools $R
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/unpacked/$name
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  out=$T/test-classes
  if [ -f "$T/aars/main/$name.aar" ]; then
    out=$T/classes
    if [ -d "$dir/res" ]; then RES+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" --extra-packages "${PACKAGES#:}" -J $R -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalvezo.fdlive.f1\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
