#!/usr/bin/env bash
# Points the app's server hosts at this machine for the tests and the start command: a JVM hosts file
# (-Djdk.net.hosts.file) and, once per build folder, a key pair for the server stand-in (stubs/server) whose
# certificate names those hosts, with a trust store that holds it (-Djavax.net.ssl.trustStore).
set -euo pipefail
target=$1
keytool=$2/bin/keytool
hosts="api.tourguide.example api.tourapp.example api.heritage-app.example api.branch.io"
mkdir -p "$target/stub"
{
    echo "127.0.0.1 localhost"
    for h in $hosts; do echo "127.0.0.1 $h"; done
} > "$target/stub/hosts"
# a certificate made for another host list is made again
if [ "$(cat "$target/stub/names" 2>/dev/null)" != "$hosts" ]; then
    rm -f "$target/stub/server.p12" "$target/stub/server.cer" "$target/stub/truststore.p12"
    echo "$hosts" > "$target/stub/names"
fi
if [ ! -e "$target/stub/truststore.p12" ]; then
    san=$(for h in $hosts; do echo -n "dns:$h,"; done)dns:localhost
    "$keytool" -genkeypair -keystore "$target/stub/server.p12" -storetype PKCS12 -storepass stubpass -alias server \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.tourguide.example" -ext "san=$san" -noprompt
    "$keytool" -exportcert -keystore "$target/stub/server.p12" -storepass stubpass -alias server \
        -file "$target/stub/server.cer"
    "$keytool" -importcert -keystore "$target/stub/truststore.p12" -storetype PKCS12 -storepass stubpass \
        -alias server -file "$target/stub/server.cer" -noprompt
fi
