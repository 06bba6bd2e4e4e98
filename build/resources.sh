#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go to target/classes, the test
# ones' to target/test-classes), then runs Debian's aapt over the app's and the AARs' resources:
# R.java for com.ralratra and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for kind in aars test-aars; do
    for aar in "$t/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$t/aar/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        into="$t/classes"; [ "$kind" = test-aars ] && into="$t/test-classes"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip exits 11 for a jar that holds nothing but META-INF (support-v4 is such an umbrella)
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$into" -x 'META-INF/*' || [ $? = 11 ]; fi
        done
        [ "$kind" = aars ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -A src/main/assets -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ralratra
PROPS
