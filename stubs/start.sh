#!/usr/bin/env bash
# Starts the back-end stand-in on this machine: makes its certificate for localhost with keytool
# (and the trust store that the app's JVM is pointed at) on first use, then runs stubs/backend.js.
# Usage: bash stubs/start.sh [PORT]   (default: the port of the app's server_url string)
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
port=${1:-$(sed -n 's/.*name="server_url">https:\/\/[^:]*:\([0-9]*\)<.*/\1/p' src/main/res/values/strings.xml)}
if [ ! -f $dir/trust.p12 ]; then
  mkdir -p $dir
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -keystore $dir/server.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
  keytool -exportcert -alias localhost -keystore $dir/server.p12 -storepass changeit -file $dir/server.cer 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file $dir/server.cer -keystore $dir/trust.p12 \
    -storetype PKCS12 -storepass changeit 2>/dev/null
fi
exec node stubs/backend.js "$port" $dir/server.p12 changeit
