#!/usr/bin/env bash
# Android build steps Maven lacks: compiles the resource table of the app and its AARs with
# Debian's aapt, generates the libraries' R classes (the app's hand-written R.java stays), and
# unpacks each AAR's classes onto the class path (target/classes).
set -euo pipefail
target=$1; root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
res=(-S "$root/src/main/res"); pkgs=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}; [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/cn/wg/app/tv/R.java"
