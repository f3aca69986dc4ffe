#!/usr/bin/env bash
# Runs a command with the stand-in server started beside it, then stops the server:
#   bash stubs/server/run-with.sh mvn -B test
# The server's log goes to target/stand-in-server.log.
cd "$(dirname "$0")/../.." || exit 1
mkdir -p target
bash stubs/server/start.sh > target/stand-in-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 60); do
    grep -q listening target/stand-in-server.log && break
    kill -0 $server 2>/dev/null || { cat target/stand-in-server.log; exit 1; }
    sleep 1
done
"$@"
