#!/bin/sh
# Run by Maven (generate-sources) in the project dir, after dependency:copy put the AARs/jars in target/aar.
# 1) unzip each AAR; its classes.jar (+ libs/*.jar) and each plain jar go into target/classes
# 2) aapt: resource apk for Robolectric + R.java for every AAR package with resources
#    (the app's own R and androidx/viewpager/R are hand-written in src/main/java, so those two are dropped)
# 3) test_config.properties tells Robolectric where the apk (assets travel inside it) and manifest are
set -e
T=target; X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf $X $GEN; mkdir -p $X/stub/res/values $GEN $T/classes $T/test-classes/com/android/tools
S=""; P=""
for f in $T/aar/*.aar; do
  d=$X/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -d $d/res ] && S="$S -S $d/res" &&   # aapt1 predates the <id name=".."/> shorthand of aapt2-built AARs
    find $d/res -path "*/values*/*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
for j in $T/aar/*.jar; do unzip -qo $j -d $T/classes; done
# Debian's framework-res.apk is API 29; androidx.core uses android:lStar and the manifest android:dataExtractionRules
# (API 31, ids from android-all 35's android.R.attr)
echo '<manifest package="android"/>' > $X/stub/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > $X/stub/res/values/attrs.xml
aapt package -f -x -M $X/stub/AndroidManifest.xml -S $X/stub/res -F $X/stub.apk
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -I $X/stub.apk \
  --extra-packages "${P#:}" -J $GEN -F $T/resources.ap_ 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
rm -f $GEN/com/calranix/mobile/R.java $GEN/androidx/viewpager/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
P
