#!/usr/bin/env bash
# Starts the stand-in servers (prosody with a fresh data folder and the users alice/alicepw and
# bob/bobpw on im.example, the HTTP gateway, the IM transports), then the MIDlet in
# MicroEmulator's phone window. The emulator's HTTP proxy setting points the gateway URLs that the
# code names at the gateway on this machine.
set -e
cd "$(dirname "$0")/.."
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
LIBS=$(cat target/classpath.txt)
export PROSODY_DATA=$PWD/target/prosody PROSODY_C2S=${PROSODY_C2S:-5222} PROSODY_COMPONENT=${PROSODY_COMPONENT:-5347}
GATEWAY_PORT=${GATEWAY_PORT:-8081}
CONFIG=$PWD/stubs/prosody/prosody.cfg.lua
rm -rf "$PROSODY_DATA" && mkdir -p "$PROSODY_DATA"
for user in alice bob; do prosodyctl --config $CONFIG register $user im.example ${user}pw; done
trap 'kill $(jobs -p) 2>/dev/null' EXIT
prosody -F --config $CONFIG &
sleep 2
java -cp "target/classes:$LIBS" stubs.HttpGateway "$GATEWAY_PORT" 127.0.0.1 "$PROSODY_C2S" &
java -cp "target/classes:$LIBS" stubs.TransportComponent 127.0.0.1 "$PROSODY_COMPONENT" transport \
	icq.im.example msn.im.example aim.im.example yim.im.example &
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$GATEWAY_PORT" -cp "target/classes:$LIBS" \
	org.microemu.app.Main --appclassloader system com.renvirel.ui.TipicME
