#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied the AARs to target/aar.
#  1. classes.jar (+ libs/*.jar) of every AAR, and the plain androidx jars, are unpacked into target/classes,
#     which Maven already puts on the kotlinc/javac class path and on the test class path.
#  2. aapt 1 links the app's res/ plus every AAR's res/ into target/resources.ap_ (read by Robolectric via
#     src/test/resources/com/android/tools/test_config.properties); res/values/public.xml pins the app's ids to
#     the committed R.java. aapt writes R.java only for the library packages (the app's R.java is the committed one);
#     they are compiled into target/classes, because the AAR classes reference them (androidx.core.R, ...).
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  [ "$(id -u)" = 0 ] || { echo "android-prep: need: apt-get install aapt android-framework-res" >&2; exit 1; }
  (apt-get update -qq && apt-get install -y -qq aapt android-framework-res) >/dev/null
fi
T=target X=target/aar-x
rm -rf "$X" "$T/r-src"; mkdir -p "$X" "$T/classes" "$T/r-src"
res=() pkgs=()
for f in "$T"/aar/*.aar; do
  d="$X/$(basename "$f" .aar)"
  unzip -qo "$f" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for j in "$T"/aar/*.jar; do unzip -qqo "$j" -d "$T/classes"; done
# aapt 1 predates the <id name=".."/> shorthand of aapt 2, and framework-res.apk is API 29 (android:lStar is API 31)
sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' "$X"/*/res/values*/*.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FW" \
  -F "$T/resources.ap_" -m -J "$T/r-src" --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$T/classes" $(find "$T/r-src" -name R.java)
