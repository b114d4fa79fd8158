#!/usr/bin/env bash
# Android build step, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aar/{compile,test}/:
#  1. unzips each AAR; its classes.jar (and libs/*.jar) go to target/classes,
#     or to target/test-classes for test-scope AARs (androidx.test:monitor...);
#  2. one aapt run: R.java for the app and for every library package that has
#     resources (not android.support.transition: that R is hand-written in
#     src/main/java), and target/resources.ap_ (compiled resources + manifest);
#  3. writes com/android/tools/test_config.properties for Robolectric.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail

base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
hand_written_r=" android.support.transition "

command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# unzip exits 11 when a pattern (libs/*, -x META-INF/*) matches nothing
unz() { unzip -qqo "$@" >/dev/null 2>&1 || [ $? -eq 11 ] || { echo "unzip failed: $*" >&2; return 1; }; }
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

res_args=(-S "$base/src/main/res")       # first -S wins: the app over libraries
pkgs=()
for scope in compile test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unz "$aar" AndroidManifest.xml R.txt classes.jar 'libs/*' 'res/*' -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ ! -f "$jar" ] || unz "$jar" -x 'META-INF/*' -d "$out"
    done
    [ "$scope" = compile ] || continue
    [ ! -d "$dir/res" ] || res_args+=(-S "$dir/res")
    pkg=$(package_of "$dir/AndroidManifest.xml")
    if [ -s "$dir/R.txt" ] && [[ "$hand_written_r ${pkgs[*]:-} " != *" $pkg "* ]]; then
      pkgs+=("$pkg")
    fi
  done
done

assets=()
[ ! -d "$base/src/main/assets" ] || assets=(-A "$base/src/main/assets")
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$(package_of "$base/src/main/AndroidManifest.xml")
EOF
