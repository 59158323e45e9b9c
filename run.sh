#!/bin/sh
# Starts the game in MicroEmulator's window (240x320) with BlueCove's emulated Bluetooth stack.
#   ./run.sh     builds the game and starts the first phone, which also hosts the stack's registry
#   ./run.sh 2   starts a second phone beside a running first one, for Bluetooth play
set -e
cd "$(dirname "$0")"
registry=""
if [ "$1" = 2 ]; then
    [ -f target/gomoku-1.0.jar ] || { echo "start the first phone with ./run.sh first" >&2; exit 1; }
else
    mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=provided
    registry="-Dbluecove.emu.rmiRegistry=true"
fi
exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost $registry \
    -cp "$(cat target/classpath.txt):target/gomoku-1.0.jar" org.microemu.app.Main --resizableDevice 240 320 GameMidlet
