#!/usr/bin/env bash
# Build step (maven-antrun-plugin, generate-sources): unzips the AARs that Maven copied into
# target/aar and target/aar-test, puts their classes where javac and surefire see them, links
# the app's resources with theirs through aapt (R.java and target/resources.ap_), tells
# Robolectric where those are, and makes the backend stand-in's key pair and trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/backend"

res=() packages=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    kind=$(basename "$(dirname "$aar")")
    dir="$T/unpacked/$name"
    if [ "$kind" = aar-test ] && [ -e "$T/aar/$name.aar" ]; then continue; fi
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        out="$T/classes"; [ "$kind" = aar-test ] && out="$T/test-classes"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    fi
    if [ "$kind" = aar ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

printf 'android_resource_apk=%s\nandroid_custom_package=com.mb.sp.vkdigital\n' "$T/resources.ap_" \
    > "$T/test-classes/com/android/tools/test_config.properties"

if [ ! -f "$T/backend/truststore.p12" ]; then
    hosts="backend.example api.example api.billapp.example api.billing.example collection-api.example complaints.example status-updates.example"
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias backend -storetype PKCS12 \
        -keystore "$T/backend/keystore.p12" -storepass changeit -dname CN=backend.example -ext "SAN=${san%,}"
    keytool -exportcert -alias backend -keystore "$T/backend/keystore.p12" -storepass changeit -file "$T/backend/backend.cer"
    keytool -importcert -noprompt -alias backend -storetype PKCS12 -keystore "$T/backend/truststore.p12" \
        -storepass changeit -file "$T/backend/backend.cer"
fi
