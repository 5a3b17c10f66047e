#!/bin/sh
# Stand-in for the Android Gradle plugin, run by exec-maven-plugin in generate-sources after
# dependency:copy-dependencies has put every AAR (direct + transitive, incl. test scope) in target/aars.
#  1. classes.jar (+ libs/*.jar) of every AAR -> target/classes  (so they are on the compile and test class path)
#  2. manifest: src/main/AndroidManifest.xml (it holds play-services-basement's gms.version meta-data) -> target/AndroidManifest.xml
#  3. aapt: R.java for this library and for every AAR package (same ids) -> target/generated-sources/r,
#     and the resource APK target/resources.ap_ that Robolectric loads (see test_config.properties)
set -eu
T=target; U=$T/aar-unpacked; R=$T/generated-sources/r; M=$T/AndroidManifest.xml
rm -rf $U $R; mkdir -p $U $R $T/classes
S=""; P=""
for aar in $T/aars/*.aar; do
  d=$U/$(basename $aar .aar)
  unzip -q -o $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -q -o $j -d $T/classes; fi
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -n "$p" ]; then P="$P:$p"; fi
  if [ -d $d/res ]; then
    # aapt v1 (API 29) knows neither <id name=".."/> nor android:lStar (API 31)
    find $d/res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    S="$S -S $d/res"
  fi
done
cp src/main/AndroidManifest.xml $M
# The resource APK stands for the app under test, so it also carries the test assets (the app's config file).
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
  -M $M -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk \
  -A src/test/assets -J $R -F $T/resources.ap_ --extra-packages ${P#:}
