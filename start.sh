#!/usr/bin/env bash
# Starts the app here: serves stubs/ on localhost:8000 and launches the player screen under
# Robolectric (src/test/.../AppStart.java), which prints the tracks it lists and writes
# target/player.png.
set -euo pipefail
cd "$(dirname "$0")"
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
