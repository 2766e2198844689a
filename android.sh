#!/usr/bin/env bash
# Android part of the build (run by Maven in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the classpath, and runs
# Debian's aapt over the app's, Capacitor's and the AARs' resources. Out: target/resources.ap_
# (Robolectric's resource apk) and the R classes in target/gen.
set -euo pipefail
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/gen $T/assets && mkdir -p $T/aar-x $T/gen $T/classes $T/assets $T/lstar/res/values
res=() pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/> form.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# android:lStar (API 31) is beyond Debian's framework-res (API 29): declare it under its SDK 35 id.
cat > $T/lstar/res/values/attrs.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk 2>/dev/null
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  -S src/main/res -S $CAP/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -I $T/lstar.apk -A $T/assets -J $T/gen -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
# The app's own R is src/main/java/dev/bellefen/palmtop/R.java, with the ids that res/values/public.xml pins.
rm $T/gen/dev/bellefen/palmtop/R.java
