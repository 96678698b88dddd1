#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's folder: stands in for the Android Gradle plugin.
# Unpacks the AARs that the dependency plugin copied to target/aars, puts their classes into
# target/classes, links the app's and the AARs' resources with Debian's aapt into target/resources.ap_
# and writes the library R classes and BuildConfig to target/generated-sources/android. It also
# writes what Robolectric reads to find the manifest and resources, and the certificate, trust store
# and hosts file of the account server's stand-in (stubs/account-server).
set -euo pipefail
target=$PWD/target
gen=$target/generated-sources/android
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -e "$target/aar/.done" ] || [ pom.xml -nt "$target/aar/.done" ]; then
  rm -rf "$target/aar"
  mkdir -p "$target/aar" "$target/classes"
  for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    # aapt v1 reads neither <id name=...> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
  touch "$target/aar/.done"
fi

resources=(-S src/main/res)
packages=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$gen"
mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${resources[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The committed R.java stays: res/values/public.xml keeps aapt's ids equal to its own.
rm -f "$gen/art/wataa/cnc/R.java"

cat > "$gen/art/wataa/cnc/BuildConfig.java" <<EOF
package art.wataa.cnc;

public final class BuildConfig {
    public static final String BUILD_TIME = "$(date '+%Y-%m-%d %H:%M')";

    private BuildConfig() {
    }
}
EOF

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=art.wataa.cnc
EOF

accounts=$target/accounts
if [ ! -f "$accounts/truststore.p12" ]; then
  mkdir -p "$accounts"
  keytool -genkeypair -alias accounts -keyalg RSA -keysize 2048 -validity 3650 -dname CN=accounts.example \
    -ext SAN=dns:accounts.example -keystore "$accounts/keystore.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -rfc -alias accounts -keystore "$accounts/keystore.p12" -storepass changeit -file "$accounts/accounts.crt"
  keytool -importcert -noprompt -alias accounts -file "$accounts/accounts.crt" \
    -keystore "$accounts/truststore.p12" -storetype PKCS12 -storepass changeit
  echo "127.0.0.1 accounts.example" > "$accounts/hosts"
fi
