#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the classpath, runs Debian's
# aapt once for R (app and libraries) and the resource package, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar
resources=()
packages=()
for scope in main test; do
  classes=target/classes
  [ $scope = test ] && classes=target/test-classes
  mkdir -p $classes
  for aar in target/aars/$scope/*.aar; do
    [ $scope = test ] && [ -f "target/aars/main/$(basename "$aar")" ] && continue
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ $scope = test ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # aapt v1 does not read aapt2's short <id name="x"/> form
      find "$dir/res" -path '*values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      resources+=(-S "$dir/res")
    fi
  done
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --custom-package com.pelnotix.picsure \
  -F target/picsure.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/picsure.ap_
android_custom_package=com.pelnotix.picsure
CONFIG
