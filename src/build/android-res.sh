#!/usr/bin/env bash
# Called by maven-antrun-plugin (generate-sources). Args: target-dir app-package framework-res.apk
# 1. unpack every AAR copied by dependency:copy-dependencies (target/aar-files, test-only ones in target/aar-test-files)
# 2. extract each classes.jar (+ libs/*.jar) into target/classes, or target/test-classes for the test-only ones
# 3. aapt: compile all AAR res into resources.ap_, generate R.java for the app and every library package
# 4. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=$1; PKG=$2; FW=$3
S=(); P=()
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for f in "$T"/aar-files/*.aar "$T"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  out=$T/classes; case $f in */aar-test-files/*) out=$T/test-classes;; esac
  d=$T/aars/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; (cd "$d" && jar xf "$f")
    # aapt2-only syntax in values: <id name="x"/> -> <item type="id" name="x"/>
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    # (android:lStar is API 31; Debian's framework-res.apk is API 29, so drop that styleable entry)
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FW" "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$PKG" > "$T/test-classes/com/android/tools/test_config.properties"
