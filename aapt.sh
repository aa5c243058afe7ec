#!/usr/bin/env bash
# Android resource step of the Maven build. exec-maven-plugin runs it in generate-sources, right after
# maven-dependency-plugin wrote the paths of all AARs (direct and transitive, every scope) to target/aars.txt.
#  1. unpack each AAR into target/aar/<name>/ and unzip its classes.jar (and libs/*.jar) into target/classes,
#     which is on every compile and test class path
#  2. aapt: R.java for the app (package $R_PACKAGE) and for every AAR package into target/generated-sources/r
#     (exec-maven-plugin adds that as a source root); compiled resources + binary manifest into target/resources.ap_
#  3. com/android/tools/test_config.properties on the test class path: that is how Robolectric finds them
# Needs the apt packages aapt, android-framework-res and unzip.
set -euo pipefail
cd "$(dirname "$0")"

R_PACKAGE=com.quarinex.horsescanner       # package of the app's generated R class
R_ALSO=                                   # more packages that get the same R class
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
GEN=$T/generated-sources/r

mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools
rm -rf $GEN && mkdir -p $GEN

res_args=(-S src/main/res)
extra=(${R_ALSO//:/ })
keep=()
IFS=: read -r -a aars < $T/aars.txt || true   # the file has no final newline
for aar in "${aars[@]}"; do
  # target/aar/<groupId's last part>.<artifactId>-<version>
  d=$T/aar/$(awk -F/ '{print $(NF-3) "." $(NF-2) "-" $(NF-1)}' <<< "$aar")
  keep+=("$d")
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    # AARs are made for aapt2 and a newer framework; what aapt 10 (aapt1, API 29) rejects is fixed in the
    # unpacked copy: <id name=".."/> (aapt1 knows only <item type="id" ../>), a format on a framework attr
    # inside a declare-styleable, forward references "@id/x" to ids declared further on (aapt1 wants
    # "@+id/x"), a fraction in <dimen> (aapt1 wants <item type="dimen" format="fraction">), and folders for
    # API 31+ (-v31 ...), whose values name framework resources that API 29 lacks (the default ones remain)
    if [ -d "$d/res" ]; then
      rm -rf "$d"/res/*-v3[1-9] "$d"/res/*-v3[1-9]-* 
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#"@id/#"@+id/#g' \
        -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    fi
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library whose code reads resources (non-empty R.txt) needs an R class in its own package
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# drop AARs unpacked by an earlier build with other versions (their classes stay in target/classes until mvn clean)
for d in $T/aar/*/; do
  d=${d%/}; [[ " ${keep[*]} " == *" $d "* ]] || rm -rf "$d"
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I $FRAMEWORK \
  -J $GEN \
  --custom-package $R_PACKAGE \
  --extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)" \
  -F $T/resources.ap_ 2>&1 | tee $T/aapt.log   # exec-maven-plugin logs this at INFO: mvn -q hides it

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$R_PACKAGE
EOF
