#!/usr/bin/env bash
# Build helper: unpacks the AARs Maven copied (target/aars, target/jetified, target/test-aars) onto the
# class path and runs Debian's aapt to make R for the app and for every library that uses its own R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
stamp=$T/aar/.stamp
resdirs=()
pkgs=()
unpack() { # aar dest-classes
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  local dir=$T/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'; done
    touch "$dir"
  fi
  if [ "$dest" = "$T/classes" ]; then
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
}
for a in $T/aars/*.aar $T/jetified/*.aar; do [ -f "$a" ] && unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done
for j in $T/jetified/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done

# aapt only when the app's resources or manifest changed
if [ -f $T/res.apk ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets -newer $T/res.apk 2>/dev/null | head -1)" ]; then
  exit 0
fi
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/res.apk \
  --extra-packages "$extra"
