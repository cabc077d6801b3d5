#!/usr/bin/env bash
# The part of an Android build that Maven lacks: unpacks the AARs that pom.xml resolved into
# target/aar, links the app's resources with Debian's aapt 1 into target/resources.ap_ (the R
# classes of the libraries go to target/generated-sources/r), and tells Robolectric where they are.
# It also makes the stand-in site's certificate.
# Argument: Capacitor's src/main folder from the npm package @capacitor/android.
set -euo pipefail
capacitor=$1
top=$(cd "$(dirname "$0")/.." && pwd)
target=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets"

res=(-S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -f "$dir/AndroidManifest.xml" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    # API 29's framework has no android:lStar, which androidx.core 1.7 and later name, and aapt 1
    # reads an id only as <item type="id">.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
    fi
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  # The committed R.java stands for androidx.viewpager.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
done

# The app's assets with Capacitor's native-bridge.js.
cp -r "$top/src/main/assets/." "$target/assets/"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"

# API 29's framework, which aapt 1 links against, lacks the service types microphone and camera.
sed 's/|microphone|camera"/"/' "$top/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -A "$target/assets" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The committed org/obnerex/messenger/R.java is the app's R class.
rm -f "$target/generated-sources/r/org/obnerex/messenger/R.java"

# A self-signed certificate for localhost, for the stand-in site in stubs/, and a trust store with it
# for the app's JVM (tests and start).
site=$target/site
if [ ! -f "$site/truststore.p12" ]; then
  mkdir -p "$site"
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -keystore "$site/keystore.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias site -keystore "$site/keystore.p12" -storepass changeit -file "$site/site.cer"
  keytool -importcert -noprompt -alias site -file "$site/site.cer" -keystore "$site/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=org.obnerex.messenger
PROPS
