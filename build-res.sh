#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class path and has Debian's aapt write R and the resource table.
set -e
cd "$(dirname "$0")"
out=${1:-target}
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/aar-x"
res=()
for aar in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$aar" in */aar-test/*) dest="$out/test-classes";; *) dest="$out/classes";; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  fi
  case "$aar" in */aar/*) [ -d "$dir/res" ] && res+=(-S "$dir/res");; esac
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages androidx.appcompat:androidx.core:com.google.android.material:androidx.recyclerview:androidx.coordinatorlayout:androidx.transition:androidx.fragment:androidx.legacy.coreui \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_"
