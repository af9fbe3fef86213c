#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs, makes R and the resources with
# Debian's aapt, compiles the native stand-ins in stubs/native and makes the TLS keys of the
# replacement server. Arguments: the target folder and the JDK home.
set -euo pipefail
target=$1
jdk=$2
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-libs" "$target/generated-sources/r" "$target/assets" "$target/native" "$target/tls"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -n "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# androidx.test's monitor, which Robolectric needs on the test class path
unzip -q -o -j "$target"/aar-test/*monitor-*.aar classes.jar -d "$target/test-libs"
mv "$target/test-libs/classes.jar" "$target/test-libs/monitor.jar"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/res.ap_" --extra-packages "$extra"

# Native stand-ins; gstreamer_android and nice_jni are empty libraries
for src in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -pthread -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$(basename "$src" .c).so" "$src"
done
for empty in gstreamer_android nice_jni; do
  gcc -shared -fPIC -o "$target/native/lib$empty.so" -x c /dev/null
done

# TLS key of the replacement server, trusted by the app's JVM
tls="$target/tls"
if [ ! -f "$tls/truststore.p12" ]; then
  "$jdk/bin/keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=online.example -ext SAN=dns:online.example,ip:127.0.0.1,dns:localhost \
    -keystore "$tls/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  "$jdk/bin/keytool" -exportcert -alias server -keystore "$tls/keystore.p12" -storepass changeit -file "$tls/server.cer"
  "$jdk/bin/keytool" -importcert -noprompt -alias server -file "$tls/server.cer" \
    -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit
fi
