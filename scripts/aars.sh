#!/usr/bin/env bash
# Puts every AAR given as an argument on the class path and links all resources with aapt2:
# each AAR's classes go to target/classes, its res/ is compiled, and one `aapt2 link` of the app's
# manifest writes R for the app and every library package plus target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
out=target/aars
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
links=() packages=()
for aar in "$@"; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/$name.zip"
    links+=(-R "$out/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$out/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o target/resources.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  "${links[@]}" -R "$out/app.zip" --auto-add-overlay --java target/generated-sources/r \
  --extra-packages "$extra"
