#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpack each AAR's classes onto the class path
# (main ones into target/classes, test ones into target/test-classes), pack the app's and the
# libraries' resources with Debian's aapt (which also writes every R class), and tell Robolectric
# where the manifest and the packed resources are.
set -euo pipefail
base=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aars/unpacked"
res_args=() packages=()
for aar in "$out"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aars/unpacked/$name"
  classes="$out/test-classes"
  [ -e "$out/aars/main/$name.aar" ] && classes="$out/classes"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # Debian's aapt (API 29) reads neither <id name=".."/> nor the newer android:lStar attribute.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  if [ -e "$out/aars/main/$name.aar" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I "$framework" --extra-packages "$extra" \
  -F "$out/knowpal.ap_" -J "$out/generated-sources/r"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/knowpal.ap_
android_custom_package=com.quaravel.knowpal
PROPS
