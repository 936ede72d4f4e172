#!/usr/bin/env bash
# Run by Maven before compiling.
set -euo pipefail
cd target
for p in android@7.6.10 push-notifications@7.0.7; do
  [ -d npm/${p%@*} ] || { mkdir -p npm/${p%@*} && cd npm/${p%@*} && npm pack -q @capacitor/$p >/dev/null && tar xzf *.tgz && cd ../..; }
done
cap=npm/android/package/capacitor/src/main
res=(-S $cap/res) pkgs=com.getcapacitor.android
rm -rf src test && mkdir -p src test gen assets test-classes/com/android/tools
for a in aar/*.aar; do
  n=${a%.aar} && unzip -qo $a -d $n && unzip -qo $n/classes.jar -d classes
  for j in $n/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  pkgs+=:$(grep -o 'package="[^"]*"' $n/AndroidManifest.xml | cut -d'"' -f2)
  # aapt v1 reads neither <id name> nor API 31's lStar.
  [ ! -d $n/res ] || res+=(-S $n/res) && find $n -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e '/name="android:lStar"/d' -e 's/android:lStar="[^"]*"//' {} +
done
cp -r ../src/main/assets/. $cap/assets/. assets/
aapt package -f -m --auto-add-overlay -J gen -M ../src/main/AndroidManifest.xml -A assets -F app.apk \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages $pkgs
printf '%s\n' android_merged_manifest=$PWD/../src/main/AndroidManifest.xml android_resource_apk=$PWD/app.apk \
  android_merged_assets=$PWD/assets android_custom_package=ir.garlelio.app > test-classes/com/android/tools/test_config.properties
cp -rs $PWD/../src/main/java/. $PWD/$cap/java/. $PWD/npm/push-notifications/package/android/src/main/java/. $PWD/gen/. src/
cp -rs $PWD/../src/test/java/. $PWD/../stubs/. test/
echo '127.0.0.1 fitpair.example ir.fitpair.example www.fitpair.example localhost' > hosts
[ -f trust.p12 ] || { openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=fitpair.example -keyout origin.key \
  -out origin.pem -addext subjectAltName=DNS:fitpair.example,DNS:ir.fitpair.example,DNS:www.fitpair.example &&
  keytool -importcert -noprompt -storepass changeit -keystore trust.p12 -file origin.pem; } >/dev/null 2>&1
