#!/usr/bin/env bash
# Stands in for the way the program finds the real server: starts the program
# (target/fendetra-remote-desktop.jar) against the stand-in of stubs/server.sh by JVM properties
# only (a hosts file mapping remote.acme.example to STANDIN_ADDRESS, default 127.0.0.1, and a
# trust store holding the stand-in's certificate), with stubs/bin first on PATH.
# Usage: stubs/run.sh --profile=NAME [more program arguments]
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
address="${STANDIN_ADDRESS:-127.0.0.1}"
jar="$root/target/fendetra-remote-desktop.jar"
if [ ! -f "$jar" ] || [ ! -f "$root/target/test-classes/standin/StandInServer.class" ]; then
    (cd "$root" && mvn -B -q -DskipTests package)
fi
if [ ! -f "$root/target/standin/truststore.p12" ] || [ ! -f "$root/target/standin/hosts-$address" ]; then
    (cd "$root" && java -cp target/test-classes:target/classes standin.StandInServer --prepare --address="$address")
fi
export PATH="$root/stubs/bin:$PATH"
exec java -Djdk.net.hosts.file="$root/target/standin/hosts-$address" \
    -Djavax.net.ssl.trustStore="$root/target/standin/truststore.p12" \
    -Djavax.net.ssl.trustStorePassword=standin \
    -jar "$jar" "$@"
