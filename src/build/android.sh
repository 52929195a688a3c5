#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of each AAR that target/aar holds on the class
# path (main ones in target/classes, test-only ones in target/test-classes), then has Debian's aapt
# make R for the app and every library, the resource package, and Robolectric's test_config.
set -euo pipefail
t=target
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  dir="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  out="$t/classes"
  [[ $aar == "$t"/aar/test/* ]] && out="$t/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # Debian's aapt does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$t/android-all-14.jar" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.elletix.kingbd\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
