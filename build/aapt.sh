#!/usr/bin/env bash
# Maven doesn't read AARs: unpacks each one copied to $AARS (one folder per scope), puts the
# classes of compile-scope ones into target/classes and of test-scope ones into
# target/test-aar-classes, then generates R (and the resources Robolectric reads) with
# Debian's aapt from src/main/res and the libraries' res/, and writes BuildConfig.
# Usage: build/aapt.sh <target dir> <aars dir> <R sources dir>
set -euo pipefail
out=$1 aars=$2 r=$3
mkdir -p "$out/classes" "$out/test-aar-classes" "$r/com/solmetor"
res=() pkgs=()
for aar in "$aars"/*/*.aar; do
  name=$(basename "$aar" .aar) scope=$(basename "$(dirname "$aar")")
  dir=$out/aar-exploded/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar"); fi
  dest=$out/classes
  [ "$scope" = test ] && dest=$out/test-aar-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar" -x 'META-INF/*')
  done
  if [ "$scope" != test ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$r" -F "$out/resources.ap_"
cat > "$r/com/solmetor/BuildConfig.java" <<'JAVA'
package com.solmetor;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.solmetor";
  public static final String BUILD_TYPE = "debug";
}
JAVA
