#!/usr/bin/env bash
# Runs the SDK's example (src/example/java) for one placement: starts the ad server stand-in
# (stubs/adserver/server.py), runs the example under Robolectric against it, stops the server.
# Usage: ./example.sh PLACEMENT   e.g. image_interstitial, rewarded_video, or an unknown one
set -euo pipefail
cd "$(dirname "$0")"
placement="${1:?usage: ./example.sh PLACEMENT}"
port="${PORT:-8787}"
python3 stubs/adserver/server.py "$port" &
server=$!
trap 'kill $server' EXIT
mvn -q -B -ntp test-compile exec:exec -Dexec.args="-Drobolectric.usePreinstrumentedJars=false \
  -Dcyrelin.baseUrl=http://127.0.0.1:$port/ -cp %classpath example.ExampleMainKt $placement"
