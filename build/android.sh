#!/usr/bin/env bash
# Android build step for Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes on the class path (target/classes, target/test-classes), links the
# app's and the libraries' resources with Debian's aapt into R.java and target/resources.apk (Robolectric reads it),
# writes BuildConfig and lays out the app's own folder data/data/<package> under the test working directory.
# Usage: android.sh <framework-res.apk> <device dir>
set -euo pipefail
FRAMEWORK=$1
DEVICE=$2
PKG=com.seltaria.mushroomrecipes
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/android
mkdir -p $T/classes $T/test-classes $GEN "$DEVICE/data/data/$PKG"

unpack() { # aar, folder, classes dir
  if [ ! -d "$2" ]; then
    mkdir -p "$2" && unzip -q -o "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
    done
    if [ -d "$2/res" ]; then # rewrites that let aapt1 link the library resources
      rm -rf "$2"/res/*-v31
      find "$2/res" -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr[^>]*name="android:/s/ format="[^"]*"//' \
        -e 's#<attr name="sriv_left_top_corner_radius"/>#<attr format="dimension" name="sriv_left_top_corner_radius"/>#' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#' {} +
      find "$2"/res/layout* -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    fi
  fi
}

RES_ARGS=()
PACKAGES=()
for aar in $T/aar/main/*.aar; do
  dir=$T/aar/unpacked/$(basename "$aar" .aar)
  unpack "$aar" "$dir" $T/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(grep -oE '^[^!]*\bpackage="[^"]+"' "$dir/AndroidManifest.xml" | grep -oE 'package="[^"]+"' | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$T/aar/unpacked-test/$(basename "$aar" .aar)" $T/test-classes
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J $GEN -F $T/resources.apk "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -S src/main/res "${RES_ARGS[@]}"

mkdir -p $GEN/${PKG//.//}
cat > $GEN/${PKG//.//}/BuildConfig.java <<JAVA
package $PKG;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$PKG";
    public static final boolean DEBUG = true;
}
JAVA
