#!/usr/bin/env bash
# Builds Evlera and runs its tests, with the stand-in for its servers (stubs/StandIn.java) answering
# on a loopback port for as long as the tests run.
set -eu
cd "$(dirname "$0")"
port=18089

java stubs/StandIn.java "$port" &
stand_in=$!
trap 'kill $stand_in' EXIT
until (echo > "/dev/tcp/localhost/$port") 2>/dev/null; do
    kill -0 "$stand_in"
    sleep 0.2
done

mvn -B test -Dstub.port="$port" "$@"
