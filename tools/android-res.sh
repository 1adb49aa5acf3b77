#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the
# class path (target/classes, target/test-classes), and runs aapt over the app's
# res/ plus every AAR's res/, writing R.java for the app and for each AAR package
# and an APK of resources for Robolectric.
# usage: android-res.sh <basedir> <build-dir> <app-package>
set -euo pipefail
base=$1; target=$2; pkg=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
out=$target/aar; gen=$target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes"

explode() { # <aar> <classes-dest>
  local f=$1 d=$out/$(basename "$1" .aar)
  mkdir -p "$d"; (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && jar xf "$j" && rm -f META-INF/MANIFEST.MF); fi
  done
  echo "$d"
}

S=(-S "$base/src/main/res"); A=(); extra=()
if [ -d "$base/src/main/assets" ]; then A+=(-A "$base/src/main/assets"); fi
for f in "$target"/aar-files/main/*.aar; do
  [ -e "$f" ] || continue
  d=$(explode "$f" "$target/classes")
  # AndroidX AARs (pulled in by firebase) redeclare the support library's attrs with
  # other formats, which aapt rejects: compile their code and R, not their res/.
  if [[ -d "$d/res" && ! $(basename "$d") =~ ${AAR_RES_SKIP:-^androidx\.} ]]; then S+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then A+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in "$target"/aar-files/test/*.aar; do
  if [ -e "$f" ]; then explode "$f" "$target/test-classes" >/dev/null; fi
done

xp=$(printf '%s\n' ${extra[@]+"${extra[@]}"} | grep -vx "$pkg" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${S[@]}" ${A[@]+"${A[@]}"} \
  -I "$fw" -J "$gen" --custom-package "$pkg" ${xp:+--extra-packages "$xp"} \
  -F "$target/resources.ap_"
echo "aapt: R for $pkg${xp:+:$xp} -> $gen, APK -> $target/resources.ap_"
