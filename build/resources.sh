#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes on the classpath (target/classes), and compiles src/main/res with the
# AARs' res/ through Debian's aapt into R.java and the resource APK that Robolectric loads.
set -euo pipefail
cd target
res=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
