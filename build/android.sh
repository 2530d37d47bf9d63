#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin wrote target/aars.txt.
# Puts each AAR's classes on the class paths (target/classes, or target/test-classes for test-only
# AARs) and links the app's resources with every AAR's through Debian's aapt: R classes for the
# app and each library package, and target/resources.ap_ with Robolectric's config pointing at it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP=com.obrirex.carprotec4g
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

res=() packages=() n=0
while read -r line; do
  [[ $line =~ ^[[:space:]]*[^:]+:[^:]+:aar:[^:]+:([a-z]+):(/[^ ]+\.aar) ]] || continue
  scope=${BASH_REMATCH[1]} file=${BASH_REMATCH[2]} dir=$T/aar/$((n++))
  unzip -qo "$file" -d "$dir"
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*' 2>/dev/null
  done
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ]; then
    # aapt v1 reads some resources of newer AARs only in an older spelling.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < $T/aars.txt

# android:lStar (API 31) is declared by androidx.core but missing from API 29's framework-res.apk:
# a tiny package named "android" holds it at its real id.
L=$T/lstar
mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/values.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FRAMEWORK -F $L/lstar.apk 2> >(grep -v 'ResourceType W' >&2)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -I $L/lstar.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --custom-package $APP --extra-packages "$extra" 2> >(grep -v 'ResourceType W' >&2)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOF
