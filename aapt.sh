#!/bin/sh
# Unpacks the AARs that the build copied to target/aar, puts their classes beside the app's (the
# test-only ones beside the tests'), and compiles the app's and the AARs' resources with aapt into
# target/resources.ap_ and R sources; the first commit's com.pritanor.client.R stays the app's R.
set -e
T=$PWD/target
cd "$T/aar"
S=
P=
for a in *.aar; do
  d=${a%.aar}
  mkdir -p "$d"
  (cd "$d" && jar xf "../$a")
  case $d in
    monitor-*|espresso-idling-resource-*) out=test-classes ;;
    *) out=classes
       if [ -d "$d/res" ]; then
         S="$S -S $T/aar/$d/res"
         P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
       fi ;;
  esac
  mkdir -p "$T/$out"
  (cd "$T/$out" && jar xf "$T/aar/$d/classes.jar")
done
cd "$T/.."
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/com/pritanor/client/R.java"
# Robolectric reads assets from the resource file: the tests get a copy holding their assets.
cp "$T/resources.ap_" "$T/test-resources.ap_"
(cd src/test && aapt add "$T/test-resources.ap_" $(find assets -type f))
