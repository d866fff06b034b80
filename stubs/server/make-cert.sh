#!/bin/bash
# Stands in for the app's server certificate: makes, with the JDK's keytool, a throw-away
# self-signed certificate for the server stand-in (server.Server) and a trust store for the app's JVM.
# Usage: make-cert.sh <output folder>
#   <output folder>/server.p12  PKCS12 key store (alias "server") for the stand-in
#   <output folder>/trust.p12   PKCS12 trust store holding that certificate (-Djavax.net.ssl.trustStore)
# The certificate names every host in the hosts file beside this script, and ip:127.0.0.1.
# Password of both stores: changeit. Does nothing when both stores already exist.
set -e
out="${1:?usage: make-cert.sh <output folder>}"
here="$(cd "$(dirname "$0")" && pwd)"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
if [ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ]; then
    exit 0
fi
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
san="$(grep -v '^\s*#' "$here/hosts" | awk 'NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }')ip:127.0.0.1"
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.example" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
"$keytool" -importcert -noprompt -alias server -file "$out/server.crt" \
    -storetype PKCS12 -keystore "$out/trust.p12" -storepass changeit
