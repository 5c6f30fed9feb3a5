#!/usr/bin/env bash
# Maven'ın generate-sources adımında çalışır: target/aar'daki AAR'ları açar, sınıflarını
# target/classes'a koyar, aapt ile kaynak paketini ve kütüphanelerin R sınıflarını üretir,
# Robolectric'e bildirim, varlık ve kaynak dosyalarının yerini söyler.
set -e
cd "$(dirname "$0")"
h=$PWD/target
rm -rf "$h/acik" "$h/r"
mkdir -p "$h/acik" "$h/r" "$h/classes" "$h/test-classes/com/android/tools"
kaynak=() paketler=()
for a in "$h"/aar/*.aar; do
  d=$h/acik/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d "$h/classes"
  paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # Debian'ın aapt'ı aapt2'nin <id name=".."/> biçimini tanımaz.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    kaynak+=(-S "$d/res")
  fi
done
ekstra=$(IFS=:; echo "${paketler[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${kaynak[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$ekstra" -J "$h/r" -F "$h/kaynak.apk"
# Uygulamanın R'si elle yazılmış src/main/java/.../R.java'dır.
rm "$h/r/com/renteria/app/R.java"
cat > "$h/test-classes/com/android/tools/test_config.properties" <<SON
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$h/kaynak.apk
SON
