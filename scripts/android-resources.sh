#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks each AAR that the dependency plugin copied to target/aar
# (its classes go to target/classes, androidx.test's monitor to target/test-classes), then has Debian's
# aapt make R for the app and the library packages, and the resources that Robolectric loads.
set -euo pipefail
t=target
for aar in $t/aar/*.aar; do
  n=$(basename "$aar" .aar)
  rm -rf "$t/aar/$n" && unzip -q -o "$aar" -d "$t/aar/$n"
  out=$t/classes; [ "$n" = monitor ] && out=$t/test-classes
  if [ -f "$t/aar/$n/classes.jar" ]; then unzip -q -o "$t/aar/$n/classes.jar" -d "$out"; fi
done
res=()
for n in exomedia exoplayer-ui play-services-cast-framework play-services-cast play-services-base \
    play-services-basement mediarouter appcompat appcompat-resources constraintlayout media3-exoplayer media \
    fragment recyclerview core annotation-experimental; do
  if [ -d "$t/aar/$n/res" ]; then res+=(-S "$t/aar/$n/res"); fi
done
packages=androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core
packages+=:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media
packages+=:androidx.media3.exoplayer:androidx.mediarouter:androidx.recyclerview:androidx.savedstate
packages+=:com.devbrackets.android.exomedia:com.google.android.exoplayer2.ui:com.google.android.gms.base
packages+=:com.google.android.gms.cast:com.google.android.gms.cast.framework:com.google.android.gms.common
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages $packages -S src/main/res "${res[@]}"
