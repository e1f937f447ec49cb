#!/usr/bin/env bash
# Build step: unpacks the AARs that Maven copied (classes onto the class path, res/ to aapt),
# makes R with Debian's aapt and writes Robolectric's test_config.properties.
# Usage: aar.sh <basedir> <target dir> <framework-res.apk>
set -e
base=$1; target=$2; framework=$3
aars=$target/aars
unpack() {
  for a in "$1"/*.aar; do
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d" "$2"; (cd "$d" && unzip -qo "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # exit code 11: an empty classes.jar (support-v4 is only a group of others)
      if [ -f "$j" ]; then (cd "$2" && unzip -qqo "$j" -x 'META-INF/*') || [ $? = 11 ]; fi
    done
  done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"
res=(); pkgs=""
for d in "$aars"/main/*/; do
  # androidx's res are the support libraries' again (same release), which aapt refuses to see twice
  if [ -d "$d/res" ] && [[ $d != */androidx.* ]]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # android.support.transition's R is part of the app's own sources
  if [ -n "$p" ] && [ "$p" != android.support.transition ]; then pkgs="$pkgs:$p"; fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I "$framework" --extra-packages "${pkgs#:}" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=mate.steel.com.t620\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
