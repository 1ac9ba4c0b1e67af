#!/usr/bin/env bash
# Android build steps Maven lacks. "main": unpack the AARs' classes into target/classes and
# run aapt (R.java plus target/resources.ap_ for Robolectric). "test": unpack the test AARs'
# classes into target/test-classes and tell Robolectric where the resources are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 = folder of AARs, $2 = class output folder, $3 = where they are unzipped
  mkdir -p "$2"
  for aar in $(find "$1" -name '*.aar' | sort); do
    d="$3/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ] # 11: only META-INF
    done
  done
}
if [ "$1" = main ]; then
  unpack $T/aar $T/classes $T/exploded
  res=(-S src/main/res) pkgs=()
  for d in $(ls -d $T/exploded/* | sort); do
    [ -f "$d/AndroidManifest.xml" ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
  mkdir -p $T/generated-sources/r src/main/assets
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
else
  unpack $T/test-aar $T/test-classes $T/exploded-test
  mkdir -p $T/test-classes/com/android/tools
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.welmebex.Anasheed_Mishari_Alafasy\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
fi
