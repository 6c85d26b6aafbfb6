#!/bin/sh
# Run by Maven (antrun, generate-sources): unpacks the AARs, links the app's resources with theirs
# through Debian's aapt, puts the AARs' classes on the class path, tells Robolectric where the app
# is, and compiles the eblib2-jni stand-in.
# Arguments: the AAR folder, the build folder, framework-res.apk, java.home.
set -e
AAR=$1 OUT=$2 FRAMEWORK=$3 JDK=$4
rm -rf "$AAR/x"
mkdir -p "$AAR/x" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/r" "$OUT/native"
SRES="" PKGS=""
for f in "$AAR"/*.aar "$AAR"/test/*.aar; do
	d="$AAR/x/$(basename "$f" .aar)"
	unzip -qo "$f" -d "$d"
	case "$f" in */test/*) dest="$OUT/test-classes" ;; *) dest="$OUT/classes" ;; esac
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'
	done
	if [ -d "$d/res" ]; then
		SRES="$SRES -S $d/res"
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
		# androidx.cardview keeps the R.java of the first commit.
		[ "$pkg" = androidx.cardview ] || PKGS="$PKGS:$pkg"
	fi
done
# Three things in the library resources that aapt v1 can't read.
find "$AAR/x" -path '*/res/values*' -name '*.xml' -exec sed -i \
	-e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
	-e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
	-e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' {} +
find "$AAR/x" -path '*/res/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $SRES \
	-I "$FRAMEWORK" -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_" --extra-packages "${PKGS#:}"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=info.lantador.ebpocketfree
PROPS
gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$JDK/include" -I"$JDK/include/linux" stubs/eblib2-jni/*.c \
	-o "$OUT/native/libeblib2-jni.so" -leb -lz -lsqlite3
