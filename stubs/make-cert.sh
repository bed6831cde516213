#!/usr/bin/env bash
# Makes the stand-in server's TLS key (server.p12) and a trust store holding its certificate (trust.p12)
# in the folder given, for every host name in stubs/hosts. The app's JVM gets the trust store as
# -Djavax.net.ssl.trustStore; nothing else is trusted there.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
[ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt "$here/hosts" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.cer"
san="ip:127.0.0.1$(awk '/^[0-9]/ {printf ",dns:%s", $2}' "$here/hosts")"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -noprompt -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$out/server.cer" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
