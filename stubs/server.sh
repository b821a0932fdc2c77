#!/usr/bin/env bash
# Stands in for the remote server https://remote.acme.example (HTTPS API on 443, relay on TCP
# 8096), which cannot be had here: builds the project when needed, makes the certificate, trust
# store and hosts file under target/standin/, and runs the in-memory stand-in (stubs/java/standin)
# in the foreground on STANDIN_ADDRESS (default 127.0.0.1) ports 443 and 8096. Ctrl+C stops it.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
address="${STANDIN_ADDRESS:-127.0.0.1}"
jar=target/fendetra-remote-desktop.jar
if [ ! -f "$jar" ] || [ ! -f target/test-classes/standin/StandInServer.class ] \
        || [ -n "$(find src/main stubs/java pom.xml -newer "$jar" -print -quit)" ]; then
    mvn -B -q -DskipTests package
fi
exec java -cp target/test-classes:target/classes standin.StandInServer --address="$address" "$@"
