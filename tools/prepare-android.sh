#!/bin/bash
# Android build steps that Maven has no plugin for. maven-antrun-plugin runs this
# in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aar-files/{main,test}/.
#
#  1. unpack each AAR to target/aar/{main,test}/<name>/ and put the classes of
#     main AARs into target/classes, of test AARs into target/test-classes
#     (Maven puts no AAR on a class path; these two directories are on kotlinc's,
#     javac's and surefire's class paths anyway)
#  2. aapt (Debian's aapt 1, v10): compile the app's res/ with every AAR's res/
#     into target/resources.ap_ (Robolectric reads it) and generate the R
#     classes of the library packages into target/generated-sources/aapt. The
#     app's own R is hand-written (ids pinned by res/values/public.xml), so the
#     R.java that aapt writes for the app package is deleted.
#
# usage: tools/prepare-android.sh <project basedir> <build dir>
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/aapt

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

extract() { # <zip> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# --- 1: unpack AARs, their classes onto the class paths ----------------------
for scope in main test; do
  files=$OUT/aar-files/$scope
  dest=$OUT/aar/$scope
  if [ $scope = main ]; then classes=$OUT/classes; else classes=$OUT/test-classes; fi
  mkdir -p "$files"
  stamp=$classes/.aar-classes.stamp
  want=$(cd "$files" && ls -l --time-style=+%s -- *.aar 2>/dev/null | awk '{print $5, $6, $7}' || true)
  if [ -d "$dest" ] && [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$want" ]; then
    continue  # the same AARs as last time: already unpacked
  fi
  # AARs changed (or first build): start over. Safe here, before any compile step.
  rm -rf "$dest" "$classes"
  mkdir -p "$dest" "$classes"
  for aar in "$files"/*.aar; do
    [ -e "$aar" ] || continue
    d=$dest/$(basename "$aar" .aar)
    extract "$aar" "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  echo "$want" > "$stamp"
done

# --- 2: aapt -------------------------------------------------------------------
# AAR resources are written for aapt2; aapt 1 needs the shorthand
# <id name="x"/> spelt <item type="id" name="x"/> (else "Found tag id where
# item is expected"). Done on the unpacked copies in target/aar only.
for f in "$OUT"/aar/*/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
done

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg_of "$MANIFEST")

res_args=()
pkgs=()
for d in "$OUT"/aar/main/* "$OUT"/aar/test/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  # an R class for every library that has resource symbols (R.txt not empty)
  if [ -s "$d/R.txt" ]; then pkgs+=("$(pkg_of "$d/AndroidManifest.xml")"); fi
done

# Framework attributes newer than API 29 that AARs use: androidx.core's
# ColorStateListItem styleable has android:lStar (API 31), and Debian's
# framework-res.apk is API 29, so aapt stops with "unable to find attribute
# android:lStar". They are declared with their real ids (javap -constants
# 'android.R$attr' on android-all) in a tiny extra package "android" (id 0x01,
# aapt -x) that is given to aapt as a second -I. aapt then writes the same
# styleable array and R.styleable.ColorStateListItem_android_lStar that AGP does.
EXT=$OUT/aapt-framework-ext
rm -rf "$EXT" && mkdir -p "$EXT/res/values"
cat > "$EXT/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$EXT/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT/framework-ext.apk"

rm -rf "$GEN"
mkdir -p "$GEN"
extra=$(IFS=:; echo "${pkgs[*]}")

# aapt warns (harmlessly) that the extra package's attr table is longer than
# framework-res's; those lines are dropped.
set +e
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$EXT/framework-ext.apk" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_" 2>&1 | { grep -v -e 'ResTable_typeSpec entry count inconsistent' -e 'is beyond type entryCount' || true; }
rc=${PIPESTATUS[0]}
set -e
[ "$rc" = 0 ] || { echo "aapt failed ($rc)" >&2; exit "$rc"; }

rm -f "$GEN/${APP_PKG//.//}/R.java"
echo "prepare-android: $OUT/resources.ap_, R classes for ${#pkgs[@]} library packages"
