#!/usr/bin/env bash
# Build step that Maven can't do by itself (run by exec-maven-plugin, from the project root).
#   main: unpack the main AARs' classes into target/classes and make the R classes of the app and
#         of every AAR with Debian's aapt, into target/generated-sources/r and resources.ap_.
#   test: unpack the test AARs' classes into target/test-classes and point Robolectric at the
#         manifest and resources.
set -euo pipefail
t=target
unpack() { # $1 = folder of AARs, $2 = class output folder
  mkdir -p "$2" "$1/x"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    x="$1/x/$(basename "$a" .aar)"
    rm -rf "$x" && unzip -q -o "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
if [ "$1" = main ]; then
  unpack "$t/aar/main" "$t/classes"
  res=(-S src/main/res) pkgs=()
  for x in "$t"/aar/main/x/*/; do
    [ -f "$x/R.txt" ] || continue
    if [ -d "$x/res" ]; then
      # aapt 10 reads no <id/> tag and has no android:lStar (API 31) in Debian's framework-res.
      find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$x/res")
    fi
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  done
  mkdir -p "$t/generated-sources/r" "$t/android"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/android/resources.ap_"
else
  unpack "$t/aar/test" "$t/test-classes"
  mkdir -p "$t/test-classes/com/android/tools" "$t/tmp"
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/android/resources.ap_
android_custom_package=com.galtara.vanta.voice
EOF
fi
