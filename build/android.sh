#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the AARs that the dependency plugin copied to target/aars,
# puts their classes on the class paths, compiles the resources with Debian's aapt (R.java for the app,
# com.welbelia.privacymanager and each library with resources, and the resource apk) and tells
# Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
pkgs=com.welbelia.privacymanager
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    # androidx.test:monitor is for the tests alone
    out="$T/classes"
    [ "$name" = androidx.test.monitor ] && out="$T/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    # the AndroidX resources clash with the support library's, which the app uses
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $name != androidx.* ]]; then
        res+=(-S "$dir/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
# play-services-maps' own SupportMapFragment is AndroidX; the app's support-library one is in stubs/
rm -rf "$T"/classes/META-INF "$T"/classes/com/google/android/gms/maps/SupportMapFragment*.class
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.welbelia.sunfacts
PROPS
