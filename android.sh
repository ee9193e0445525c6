#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes), then
# makes R and the resource package that Robolectric loads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/tmp

unpack() { # unpack AAR-LIST CLASSES-DIR; an AAR unpacked already (a main one on the test list) is skipped
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    # aapt v1 reads no <id name="x"/> in values
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  done
  true
}
unpack $T/aars.txt $T/classes
unpack $T/test-aars.txt $T/test-classes

res=(-S src/main/res)
packages=()
for dir in $(tr ':' '\n' < $T/aars.txt | xargs -n1 basename | sed 's/\.aar$//'); do
  d=$T/aar/$dir
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
