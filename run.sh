#!/bin/sh
# Starts the stand-ins under stubs/ (game server, Monternet portal) and the MIDlet in MicroEmulator's window.
# ./run.sh NAME opens one more phone, with record stores of its own, on the stand-ins already running.
set -e
cd "$(dirname "$0")"
# each phone keeps its record stores under its own home: MicroEmulator's --id does not separate them;
# it trusts the portal stand-in's certificate (HTTPS)
phone() {
    java -Duser.home="target/phones/$1" -Djavax.net.ssl.trustStore=target/portal.p12 \
        -Djavax.net.ssl.trustStorePassword=changeit -cp target/microemulator.jar org.microemu.app.Main \
        --appclasspath target/chess.jar room.GLWorld --propertiesjad target/local.jad
}
if [ -n "$1" ]; then
    phone "$1"
    exit
fi
mvn -q -B -DskipTests package
java -cp target/test-classes gameserver.GameServer 2000 &
stubs="$!"
java -cp target/test-classes portal.Portal 8080 &
stubs="$stubs $!"
trap 'kill $stubs 2>/dev/null' EXIT INT TERM
{ cat target/chess.jad; echo "GL-Login-Host: 127.0.0.1"; echo "GL-Portal-Host: 127.0.0.1:8080"; } > target/local.jad
phone phone1
