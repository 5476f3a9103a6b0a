#!/bin/bash
# Builds Traffic TV and starts it in MicroEmulator, routed through the JVM's proxy setting to the
# server stand-in in stubs/, which is stopped when the emulator exits. PORT (default 8099) is the
# stand-in's port; extra arguments go to MicroEmulator (for example --rms memory).
cd "$(dirname "$0")" || exit 1
PORT=${PORT:-8099}
mvn -q package -DskipTests || exit 1
java stubs/RoadInfoServer.java "$PORT" &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
until (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 0.2; done
# The MIDlet runs from the system class loader: MicroEmulator's rewritten java.util.Timer runs a
# task scheduled from within a task only once, which would stop the canvases' animation timers.
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar:target/traffictv.jar" \
    org.microemu.app.Main --usesystemclassloader --quit "$@" ixmerix.MIDletTraffic --propertiesjad target/traffictv.jad
