#!/usr/bin/env bash
# Stand-in for the app's backend: starts PostgreSQL and parse-server (port 1337) in the background,
# waits until it is healthy (= seeded). Installs what is missing; safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"
PGV=${PG_VERSION:-15}
HEALTH=http://127.0.0.1:${PARSE_PORT:-1337}/parse/health
log() { echo "[start.sh] $*" >&2; }
su_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }

if ! dpkg -s "postgresql-$PGV" >/dev/null 2>&1; then
  log "installing postgresql-$PGV"
  apt-get update -q >&2
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "postgresql-$PGV" >&2
fi
pg_lsclusters -h | awk -v v="$PGV" '$1==v && $2=="main" {f=1} END {exit !f}' || pg_createcluster "$PGV" main >&2
pg_ctlcluster "$PGV" main status >/dev/null 2>&1 || pg_ctlcluster "$PGV" main start >&2
PGPORT=$(pg_lsclusters -h | awk -v v="$PGV" '$1==v && $2=="main" {print $3}')
sql() { su_pg psql -p "$PGPORT" -v ON_ERROR_STOP=1 -qtAc "$1"; }
for _ in $(seq 1 30); do sql 'select 1' >/dev/null 2>&1 && break; sleep 0.5; done
[ "$(sql "select 1 from pg_roles where rolname='pax'")" = 1 ] || sql "create role pax login password 'pax'"
[ "$(sql "select 1 from pg_database where datname='pax'")" = 1 ] || sql "create database pax owner pax"
export PARSE_DATABASE_URI="postgres://pax:pax@localhost:$PGPORT/pax"

SUM=$(sha256sum package-lock.json | cut -d' ' -f1)
if [ "$(cat node_modules/.lock-sum 2>/dev/null)" != "$SUM" ]; then
  log "npm ci"
  npm ci --no-audit --no-fund --loglevel=error >&2
  echo "$SUM" > node_modules/.lock-sum
fi

if curl -fsS "$HEALTH" >/dev/null 2>&1; then log "parse-server already running"; exit 0; fi
nohup node index.js > parse-server.log 2>&1 &
echo $! > parse-server.pid
for _ in $(seq 1 300); do
  if curl -fsS "$HEALTH" >/dev/null 2>&1; then log "parse-server ready at ${HEALTH%/health}"; exit 0; fi
  kill -0 "$(cat parse-server.pid)" 2>/dev/null || break
  sleep 0.2
done
log "parse-server failed to start:"; tail -n 30 parse-server.log >&2; exit 1
