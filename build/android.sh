#!/usr/bin/env bash
# Unpacks the AARs Maven copied into target/aars, links the app's resources with aapt into
# target/resources.ap_ (R classes into target/generated-sources/r), and makes the portal
# stand-in's self-signed certificate once.
set -euo pipefail
target=$1 keystore=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -f "$dir/.unpacked" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
        touch "$dir/.unpacked"
    fi
    if [ -d "$dir/res/values" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
if [ ! -f "$keystore" ]; then
    hosts=$(awk '{for (i = 3; i <= NF; i++) printf "dns:%s,", $i}' "$base/stubs/portal/hosts")
    keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass portal -keypass portal \
        -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal \
        -ext "SAN=${hosts%,}" >/dev/null 2>&1
fi
