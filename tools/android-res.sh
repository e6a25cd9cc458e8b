#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Input: target/aar-classpath.txt
# (dependency:build-classpath, test scope). For every AAR in the graph (whether Maven
# resolved it as .aar or as a .jar sibling made by prepare-aars.sh):
#  - unzip it under target/aars/<name>/
#  - unpack classes.jar (+ libs/*.jar) into target/classes (Maven leaves AARs off the class path)
#  - link all res/ dirs with aapt v1 -> target/resources.ap_ + R.java for app and every library package
#  - write com/android/tools/test_config.properties for Robolectric binary resources mode
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || {
  echo "android-res: installing aapt + android-framework-res"; (apt-get update -qq && apt-get install -y -qq aapt android-framework-res) >/dev/null; }
CP=$(cat "$T/aar-classpath.txt")
STAMP=$T/aars/.stamp
KEY=$( { echo "$CP"; find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" -type f -exec md5sum {} + | sort; } | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat $STAMP)" = "$KEY" ] && [ -f "$T/classes/.aar-classes" ]; then echo "android-res: up to date"; exit 0; fi
rm -rf "$T/aars" "$T/generated-sources/r"; mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
declare -A seen
for f in ${CP//:/ }; do
  case "$f" in *.aar) aar=$f;; *.jar) aar=${f%.jar}.aar; [ -f "$aar" ] || continue;; *) continue;; esac
  name=$(basename "${aar%.aar}"); [ -n "${seen[$name]:-}" ] && continue; seen[$name]=1
  d=$T/aars/$name; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
done
rm -f "$T/classes/META-INF/MANIFEST.MF"; touch "$T/classes/.aar-classes"
# library packages that have resources -> get an R class
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] || continue
  RES_ARGS+=(-S "$d/res")
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# aapt v1 + API 29 framework-res: android:lStar (API 31) is unknown. Declare a local attr named
# android_lStar instead, so the field R.styleable.ColorStateListItem_android_lStar that androidx.core's
# bytecode reads still exists (valid index, never set), and drop android:lStar="..." usages in XML.
grep -rl 'android:lStar' "$T"/aars/*/res 2>/dev/null | xargs -r sed -i -E \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' -e 's/ android:lStar="[^"]*"//g'
# aapt v1 does not know aapt2's <id name="x"/> shorthand
grep -rlE '<id name=' "$T"/aars/*/res 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'com.example' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -I $FRAMEWORK \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# com/example/R.java in src/main/java is the app's own R class: aapt's copy is not compiled
rm -f "$T/generated-sources/r/com/example/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example
PROPS
echo "$KEY" > "$STAMP"
echo "android-res: $(ls -d "$T"/aars/*/ | wc -l) AARs, R classes for $(echo "$EXTRA" | tr : '\n' | wc -l) library packages"
