#!/usr/bin/env bash
# Run by pom.xml before compiling. Unpacks the AARs that maven-dependency-plugin copied to target/aars:
# their classes go to target/classes (the test libraries androidx.test's monitor and espresso's idling
# resource go to target/test-classes);
# Debian's aapt links their res with the app's and Capacitor's into target/resources.ap_ and writes
# R.java for each package to target/generated-sources/r. Robolectric finds the manifest, that apk and
# the assets through test_config.properties.
set -euo pipefail
capacitor=$1
t=target
rm -rf $t/aar $t/generated-sources/r $t/assets
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$t/classes
  [[ $aar == */monitor-* || $aar == */espresso-* ]] && classes=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
  done
  if [ -d "$dir/res" ]; then
    # This aapt is older than the AARs: it wants ids as items, and Android 10's framework has no lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." $t/assets; fi
done
cp -r "$capacitor/assets/." $t/assets
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J $t/generated-sources/r -A $t/assets -F $t/resources.ap_
# The first commit's own R classes stand, with their numbers.
rm $t/generated-sources/r/com/cyletix/prototype/R.java $t/generated-sources/r/androidx/coordinatorlayout/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.cyletix.prototype
PROPERTIES
