#!/usr/bin/env bash
# Build step (generate-sources): unpacks the Android libraries (AARs) that Maven copied to target/aar,
# puts their classes on the class path (target/classes; test-only AARs in target/test-classes),
# links the app's and the libraries' resources with aapt into target/resources.ap_, writes R for the app
# and for each library package that reads its own R, and points Robolectric at the linked resources.
# An apklib brings sources instead of classes: the pom adds its src/ to the source path.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=target
X=$T/aar-x
gen=$T/generated-sources/r
rm -rf "$X" "$gen"
mkdir -p "$X" "$gen" "$T/classes" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$T"/aar/*.aar "$T"/aar/*.apklib; do
  n=$(basename "${aar%.*}")
  d=$X/$n
  unzip -qo "$aar" -d "$d"
  out=$T/classes
  case $n in androidx.test.*) out=$T/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    skip=()
    if unzip -l "$jar" 'META-INF/*' >/dev/null 2>&1; then skip=(-x 'META-INF/*'); fi
    unzip -qqo "$jar" -d "$out" "${skip[@]}"
  done
  # androidx 1.0.0 is the support library 28.0.0 renamed, with the same resources: those are linked once,
  # from the support library (linking both clashes), and R is still written for the androidx packages.
  case $n in androidx.test.*) ;; androidx.*) ;; *)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi ;;
  esac
  if [ -s "$d/R.txt" ] || [ -d "$d/src" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.velvonia.app.mgf
PROPS
