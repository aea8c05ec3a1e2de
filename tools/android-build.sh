#!/usr/bin/env bash
# Puts the classes of each AAR that target/aar holds into target/classes, and makes R and the
# resource package (target/app.ap_) with Debian's aapt from src/main/res and the support AARs' res.
set -e
rm -rf target/aar-x target/generated-sources/r && mkdir -p target/aar-x target/classes target/generated-sources/r
res=(); pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [[ $pkg == android.support* && -d $d/res ]]; then res+=(-S "$d/res"); pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/app.ap_
