#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml):
# unpacks the AARs listed in target/aar/*.txt (classes of the app's AARs into target/classes, of
# test-only AARs into target/aar/test-classes), runs Debian's aapt over the app's and the AARs'
# resources (R classes, target/resources.ap_) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=target/aar
gen=target/generated-sources/r
mkdir -p target/classes "$out/test-classes" "$gen" target/test-classes/com/android/tools

IFS=: read -ra all_aars < "$out/test.txt" || true
res_args=()
packages=()
for aar in "${all_aars[@]}"; do
	# the group's last part keeps android.arch.core:runtime and android.arch.lifecycle:runtime apart
	dir=$out/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
	dest=$out/test-classes
	[[ ":$(cat "$out/app.txt"):" == *":$aar:"* ]] && dest=target/classes
	if [ ! -f "$dir/.unpacked" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$aar")
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && (cd "$dest" && jar xf "$root/$jar")
		done
		rm -rf target/classes/META-INF
		touch "$dir/.unpacked"
	fi
	[ "$dest" = target/classes ] || continue
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done

rm -rf "$out/r" && mkdir -p "$out/r"
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$out/r" -F target/resources.ap_ \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
# only changed R files are copied, so javac does not recompile everything on each run
(cd "$out/r" && find . -name R.java) | while read -r file; do
	if ! cmp -s "$out/r/$file" "$gen/$file"; then
		mkdir -p "$(dirname "$gen/$file")" && cp "$out/r/$file" "$gen/$file"
	fi
done

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.soltatec.boxintervals
PROPS
