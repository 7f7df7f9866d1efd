#!/usr/bin/env bash
# Key material for the upload server stand-in (UploadServerStub.java), made once with the JDK's
# keytool into stubs/keys, which git ignores:
#   server.p12            the server's key and certificate for localhost (password changeit)
#   server-truststore.jks the practice certificate, which the server accepts as client (changeit)
#   client-truststore.jks the server certificate, for the program's JVM (changeit)
#   praxis.p12            the practice certificate that a user imports (password praxis)
set -eu
keys=$(cd "$(dirname "$0")/.." && pwd)/keys
[ -f "$keys/client-truststore.jks" ] && exit 0
keytool=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
tmp=$(mktemp -d "$keys.XXXX")
cd "$tmp"
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
	-ext SAN=dns:localhost -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
"$keytool" -exportcert -alias server -keystore server.p12 -storepass changeit -file server.crt
"$keytool" -importcert -noprompt -alias server -file server.crt \
	-storetype JKS -keystore client-truststore.jks -storepass changeit
"$keytool" -genkeypair -alias praxis -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=Praxis Dr. Muster, O=Zahnarztpraxis, C=DE" \
	-storetype PKCS12 -keystore praxis.p12 -storepass praxis -keypass praxis
"$keytool" -exportcert -alias praxis -keystore praxis.p12 -storepass praxis -file praxis.crt
"$keytool" -importcert -noprompt -alias praxis -file praxis.crt \
	-storetype JKS -keystore server-truststore.jks -storepass changeit
rm -f server.crt praxis.crt
cd - >/dev/null
# The folder appears whole or not at all, also when two callers make it at once.
mv -T "$tmp" "$keys" 2>/dev/null || rm -rf "$tmp"
