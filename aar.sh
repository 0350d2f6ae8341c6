#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of every AAR into target/classes and builds the
# resource APK and the library R classes with Debian's aapt (apt-get install aapt android-framework-res).
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/aar" "$target/aapt" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt 10 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# aapt 10 does not know android:dataExtractionRules; Robolectric reads the original manifest.
sed 's#android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  -J "$target/generated-sources/r" -m --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed; public.xml keeps its ids.
rm -f "$target/generated-sources/r/app/evrorio/R.java"
