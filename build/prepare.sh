#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class paths, builds the resources with
# Debian's aapt (R.java for the app and every library package, and the resource package Robolectric reads),
# and compiles src/main/cpp into the native library `torrent`.
set -euo pipefail
target=$1
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case $(basename "$aar") in
    androidx.test.*) classes=$target/test-classes ;;  # test-only AARs
    *) classes=$target/classes ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/tapeer.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/tapeer.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selrerix.tapeer
PROPS

sources=(src/main/cpp/*.cpp)
if [ -e "${sources[0]}" ]; then
  jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  lib=$target/native/libtorrent.so
  if [ ! -f "$lib" ] || [ -n "$(find src/main/cpp -newer "$lib" -type f)" ]; then
    g++ -std=c++17 -O2 -shared -fPIC -Wall -I"$jdk/include" -I"$jdk/include/linux" \
      $(pkg-config --cflags libtorrent-rasterbar libcurl libxml-2.0) "${sources[@]}" \
      $(pkg-config --libs libtorrent-rasterbar libcurl libxml-2.0) -o "$lib"
  fi
fi
