#!/usr/bin/env bash
# Builds every module and runs all tests. The 004_postgres tests get a throwaway PostgreSQL server
# (Debian's package, installed when missing) on a free loopback port in a temporary folder; it runs
# as the postgres OS user when this script runs as root, and is stopped at the end.
# Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-contrib >/dev/null
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

dir=$(mktemp -d)
as_owner() { if [ "$(id -u)" = 0 ]; then (cd "$dir" && runuser -u postgres -- "$@"); else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$dir"
password="test-$RANDOM$RANDOM"
echo "$password" > "$dir/pwfile"
as_owner "$bin/initdb" -D "$dir/data" -U postgres --pwfile="$dir/pwfile" -A scram-sha-256 >/dev/null
port=""
for candidate in $(shuf -i 20000-60000 -n 50); do
    if ! (exec 3<>"/dev/tcp/127.0.0.1/$candidate") 2>/dev/null; then port=$candidate; break; fi
done
trap 'as_owner "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null || true; rm -rf "$dir"' EXIT
as_owner "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
    -o "-p $port -k $dir -c listen_addresses=127.0.0.1" start >/dev/null

SBSS_TEST_PG_PORT=$port SBSS_TEST_PG_PASSWORD=$password SBSS_TEST_PG_LOG="$dir/server.log" mvn -B verify "$@"
