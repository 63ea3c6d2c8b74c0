#!/bin/bash
# Android part of the Maven build (generate-sources), run by exec-maven-plugin:
#  - unzips the classes of each AAR copied to target/aar/{main,test} into target/{classes,test-classes}
#    (and the main ones into target/aar-classes for Kotlin);
#  - links the app's res/ and manifest with each AAR's res/ through Debian's aapt, which writes R for the
#    app's packages and each library's, and the resource table that Robolectric loads;
#  - compiles the native player's stand-in (stubs/playerlib) into target/native;
#  - lays out target/main-src: src/main/java without the files named in the pom's excluded.sources.
# Usage: android.sh <target dir> <excluded paths, relative to src/main/java, one a line>
set -euo pipefail
target=$1; shift
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
# The app's own packages that use an R class of their own.
app_packages="com.zalvono.svslib.core com.zalvono.svslib.ui com.zalvono.sylib.gdpr com.zalvono.sylib.sycertificatemanager com.zalvono.DScam.SynoPlayerLib"
# Library resources, each before the libraries it depends on (the leftmost -S wins).
res_order="preference appcompat appcompat-resources fragment activity recyclerview constraintlayout swiperefreshlayout
  gesture-views drawerlayout viewpager loader customview vectordrawable-animated vectordrawable core
  lifecycle-viewmodel-savedstate savedstate lifecycle-viewmodel lifecycle-runtime butterknife butterknife-runtime"
# Support-library classes are there for Glide 3's signatures only; their resources are not linked.
no_res="support-fragment support-compat"

unpack() { # <aar dir> <classes dir> [second classes dir]
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar/x/$name
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for out in "$2" ${3:-}; do
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
      for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out"; done
    done
    # aapt 1 refuses <id name=".."/> and format= on android: attributes inside a styleable.
    if [ -d "$dir/res/values" ]; then
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
                 s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g;
                 s#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' "$dir"/res/values*/*.xml
    fi
    touch "$dir/.done"
  done
}
# Kotlin reads the AARs' classes from target/aar-classes: it misses nested classes in its own output.
unpack "$target/aar/main" "$target/classes" "$target/aar-classes"
unpack "$target/aar/test" "$target/test-classes"

strip_version() { echo "$1" | sed -E 's/-[0-9][0-9.]*(-[a-z0-9]+)?$//'; }
res_args=(-S "$base/src/main/res")
packages=$app_packages
listed=" "
for lib in $res_order; do
  for dir in "$target"/aar/x/*/; do
    name=$(basename "$dir")
    [ "$(strip_version "$name")" = "$lib" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    listed="$listed$name "
  done
done
for dir in "$target"/aar/x/*/; do
  name=$(basename "$dir")
  case " $no_res " in *" $(strip_version "$name") "*) continue;; esac
  case "$listed" in *" $name "*) ;; *) [ -d "$dir/res" ] && res_args+=(-S "$dir/res");; esac
  if [ -s "$dir/R.txt" ]; then
    packages="$packages $(sed -nE 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

mkdir -p "$target/generated-sources/r" "$target/tmp"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${assets[@]}" "${res_args[@]}" \
  --extra-packages "$(echo $packages | tr ' ' ':')" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvono.livecam
EOF

if [ -d "$base/stubs/playerlib" ]; then
  mkdir -p "$target/native"
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libplayerlib.so" "$base"/stubs/playerlib/*.c
fi

rm -rf "$target/main-src"
cp -rs "$base/src/main/java" "$target/main-src"
# One path a line; what follows '#' on a line is the reason it is left out.
for excluded in $(printf '%s\n' "$@" | sed 's/#.*//'); do
  rm -rf "${target:?}/main-src/$excluded"
done
