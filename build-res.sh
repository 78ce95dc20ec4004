#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support AARs onto the class path,
# then has aapt make R for the app and the AARs, and the resource package Robolectric reads.
set -e
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/classes target/generated-sources/r
res=''; pkgs=''
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res $res $( [ -d src/main/assets ] && echo -A src/main/assets ) --extra-packages "${pkgs#:}" \
  -J target/generated-sources/r -F target/app.ap_
