#!/usr/bin/env bash
# Stand-in for the app's backend: stops the parse-server that start.sh started (PostgreSQL keeps running).
cd "$(dirname "$0")"
[ -f parse-server.pid ] || exit 0
PID=$(cat parse-server.pid)
kill "$PID" 2>/dev/null && for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
rm -f parse-server.pid
