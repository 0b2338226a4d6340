#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar: their classes go into target/classes,
# and Debian's aapt compiles their res with the app's into target/res.ap_ and an R class a package.
set -e
cd "$(dirname "$0")/target"
if [ ! -f x/done ]; then
  rm -rf x && mkdir x
  for a in aar/*.aar; do
    d=x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'; done
  done
  # aapt v1 fixes: bare attrs where both appcompats define a format, <item> for <id>, no android:lStar.
  perl -0pi -e 's{<attr ([^>]*[^/>])>.*?</attr>}{$1 =~ /(name="[^"]+")/; "<attr $1/>"}gse' x/com.android.support.{appcompat-v7,support-compat}-*/res/values/values.xml
  perl -pi -e 's{<id name=}{<item type="id" name=}g; s{android:lStar="[^"]*"}{}g; $_ = "" if /name="android:lStar"/' \
    $(grep -rlE '<id name=|android:lStar' x --include=*.xml)
  touch x/done
fi
res=() pkgs=()
for d in $(ls -d x/*/ | grep -v /androidx) x/androidx*/; do
  [ -d "${d}res" ] && res+=(-S "${d}res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
done
rm -rf r && mkdir -p r classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${res[@]}" -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J r -F res.ap_
perl -pi -e 's/^(\s*public static final int ColorStateListItem_)lStar=.*/$&\n$1android_lStar=ColorStateListItem_lStar;/' $(grep -rl ColorStateListItem_lStar r)
echo android_resource_apk=target/res.ap_ > classes/com/android/tools/test_config.properties
