#!/usr/bin/env bash
# Build helper: a self-signed key for the stand-in server (stubs/server), trusted by the test JVM, and a hosts
# file that sends the fixed host names the app names to this machine (-Djdk.net.hosts.file).
set -euo pipefail
cd "$(dirname "$0")/.."
hosts="localhost www.portal.example www.server.example www.site.example cdn.site.example cdn.example img.config-host.example"
mkdir -p target
echo "127.0.0.1 $hosts" > target/hosts
[ -f target/standin.jks ] && exit 0
san="ip:127.0.0.1"; for h in $hosts; do san="$san,dns:$h"; done
"${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/bin/keytool" -genkeypair -keystore target/standin.jks \
  -storepass standin -keypass standin -alias standin -dname CN=localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -ext "SAN=$san" >/dev/null 2>&1
