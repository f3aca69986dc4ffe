#!/usr/bin/env bash
# Starts the stand-in server (StandInServer.java: account server, launcher API, Qiniu) in the
# foreground, on ports 9011 and 443 of this machine.
cd "$(dirname "$0")/../.." && exec java stubs/server/StandInServer.java stubs/server
