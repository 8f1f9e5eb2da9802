#!/usr/bin/env bash
# Run by Maven in its initialize phase. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar: their classes into target/classes, their resources through Debian's aapt into R
# classes and target/app.ap_, which Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes/META-INF $t/test-classes/com/android/tools $t/aar-x $t/r
res=() packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $t/classes
    # Several AARs share a module file name: each gets a name of its own.
    for module in $(unzip -Z1 "$dir/classes.jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      mv "$t/classes/$module" "$t/classes/META-INF/$name-$(basename "$module")"
    done
  fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 rejects <id name="x"/>, and its framework-res lacks android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lanvevo.wachat
PROPERTIES
