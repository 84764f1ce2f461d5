#!/bin/bash
# Unpacks the AARs onto the class path and makes R.java and the resource apk with Debian's aapt.
set -e
target=$1; framework=$2
cd "$target/aar"
res=()
for a in *.aar; do
  d=${a%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "../$a")
  (cd "$target/classes" && jar xf "$target/aar/$d/classes.jar")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$target/aar/$d/res")
done
cd "$target/.."
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coreui:info.hoang8f.android.segmented \
  -J "$target/generated-sources/r" -M AndroidManifest.xml -S res "${res[@]}" -A assets \
  -I "$framework" -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/se/norsaria/fotbollskampen/Manifest.java"
