#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied into
# target/aars, puts their classes on the class path (target/classes), makes R for the app, for
# com.ixbevex and for every library package with Debian's aapt, writes Robolectric's
# test_config.properties, and puts the natives (OpenCV from its served jar, the STNDK stand-in
# built from stubs/) into target/natives.
# Usage: build/android.sh TARGET_DIR OPENCV_JAR JAVA_HOME
set -euo pipefail
target=$1; opencv_jar=$2; java_home=$3
unpacked=$target/aar-unpacked; gen=$target/generated-sources/r; natives=$target/natives
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$natives" "$target/test-classes/com/android/tools"

res_args=(); packages=(com.ixbevex)
for aar in "$target"/aars/*/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31): rewrite them in the copy,
    # lStar to a local attribute that gives the styleable field the same name.
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# The app's Manifest.java is committed in src/main/java.
rm -f "$gen/net/sylavel/klpga/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.sylavel.klpga
PROPS

case "$(uname -m)" in
  x86_64|amd64) arch=x86_64 ;;
  aarch64|arm64) arch=ARMv8 ;;
  *) echo "no OpenCV build for $(uname -m)" >&2; exit 1 ;;
esac
unzip -p "$opencv_jar" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" > "$natives/libopencv_java4.so"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/stndk.c -o "$natives/libSTNDK.so"
