#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes
# in target/classes, and packs the app's, Capacitor's and the AARs' resources and assets with
# Debian's aapt into target/app.apk (which Robolectric loads) and R.java for Capacitor and each AAR.
# Its argument is Capacitor's src/main folder.
set -e
cap=$1
out=target
res=() packages=()
mkdir -p $out/classes $out/lstar/res/values
for aar in $out/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    if [ -f "$dir/res/values/values.xml" ]; then
        # Debian's aapt does not know <id name="…"/>.
        sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$dir/res/values/values.xml"
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# Debian's framework-res is API 29; androidx.core uses android:lStar (API 31) at its public id.
echo '<manifest package="android"/>' > $out/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $out/lstar/res/values/attrs.xml
aapt package -f -x -M $out/lstar/AndroidManifest.xml -S $out/lstar/res -F $out/lstar.apk
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -I $out/lstar.apk \
    -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets \
    --custom-package com.getcapacitor.android -J $out -F $out/app.apk
# This aapt writes every package's R.java to one file, so each package gets a copy of Capacitor's.
for package in com.getcapacitor.android "${packages[@]}"; do
    mkdir -p $out/generated-sources/r/${package//.//}
    sed "s/^package .*/package $package;/" $out/R.java > $out/generated-sources/r/${package//.//}/R.java
done
