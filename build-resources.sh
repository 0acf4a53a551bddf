#!/usr/bin/env bash
# Run by pom.xml after the AARs are copied to target/aar/{main,test}: unpacks each AAR, puts its
# classes on the class path (test-only ones in target/test-classes), and compiles the app's,
# Capacitor's ($1) and the AARs' resources with Debian's aapt into target/resources.ap_, which
# Robolectric loads, with R classes for every library. The app keeps its own R.java.
set -euo pipefail
capacitor=$1
target=target
rm -rf "$target/aar/unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res=() packages=com.getcapacitor.android
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$scope" = test ] && continue
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then
      # aapt 1 does not know the <id name="..."/> tag.
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$dir/res")
    fi
  done
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$capacitor/res" "${res[@]}" -A "$capacitor/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's R class is src/main/java/br/com/solvivo/app/R.java; public.xml keeps aapt to its ids.
rm "$target/generated-sources/r/br/com/solvivo/app/R.java"
