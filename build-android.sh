#!/usr/bin/env bash
# The Android build step that Maven lacks, run by pom.xml after copy-dependencies: puts the classes
# of the AARs in target/aar where the class paths take them, links src/main/res with the app AARs'
# resources through Debian's aapt into R.java and a resource apk, and tells Robolectric where those
# are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
res=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
	dir=$target/aar/unpacked/$(basename "$aar" .aar)
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q "$aar" -d "$dir"
	case $aar in
		"$target"/aar/main/*)
			classes=$target/classes
			[ -d "$dir/res" ] && res+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
			;;
		*) classes=$target/aar/test-classes ;;
	esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
	done
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jaltezo.flashlight
EOF
