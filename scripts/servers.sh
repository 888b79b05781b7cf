#!/bin/bash
# Starts (or stops) the servers the tests and the start example need, all on 127.0.0.1:
# a scratch PostgreSQL cluster (port 5432, user vcops, database vcopsdb) and a Cassandra (port 9042).
# Usage: scripts/servers.sh start|stop      Files go under $PSRV_DIR (default /tmp/psrv).
set -euo pipefail
DIR=${PSRV_DIR:-/tmp/psrv}
HERE=$(cd "$(dirname "$0")" && pwd)
as_pg() { if [ "$(id -u)" = 0 ]; then su postgres -s /bin/bash -c "$1"; else bash -c "$1"; fi; }

start_pg() {
  if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
  fi
  PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
  # a packaged cluster that the install may have started would hold the port
  pg_lsclusters -h 2>/dev/null | awk '$4 == "online" {print $1, $2}' | while read -r v c; do pg_ctlcluster "$v" "$c" stop; done
  mkdir -p "$DIR" /var/run/postgresql
  [ "$(id -u)" = 0 ] && chown postgres "$DIR" /var/run/postgresql
  as_pg "rm -rf $DIR/pg && $PGBIN/initdb -D $DIR/pg -A trust -U postgres >$DIR/initdb.log"
  as_pg "$PGBIN/pg_ctl -D $DIR/pg -o '-p 5432 -k /var/run/postgresql -c listen_addresses=127.0.0.1' -l $DIR/pg.log -w start >/dev/null"
  psql -q -h 127.0.0.1 -U postgres -c "CREATE ROLE vcops LOGIN SUPERUSER PASSWORD 'vcops'"
  psql -q -h 127.0.0.1 -U postgres -c "CREATE DATABASE vcopsdb OWNER vcops"
  # the schema, as the host's installer lays it down
  for f in create_alarm_schema create_historicaldb_schema create_historicaldb_seed_data; do
    sql="$HERE/../alive_base/user/conf/persistence/vpostgres/$f.sql"
    [ -f "$sql" ] && psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U vcops -d vcopsdb -f "$sql" >/dev/null
  done
  # SqlDbUpgrade runs the schema files through the psql that its code names
  mkdir -p /opt/vmware/vpostgres/current/bin
  ln -sf "$PGBIN/psql" /opt/vmware/vpostgres/current/bin/psql
  echo "PostgreSQL up on 127.0.0.1:5432"
}

start_cassandra() {
  mkdir -p "$DIR/cass/conf" "$DIR/cass/data"
  [ -d "$DIR/cass-lib" ] || mvn -B -q -f "$HERE/cassandra-pom.xml" dependency:copy-dependencies -DoutputDirectory="$DIR/cass-lib"
  local d="$DIR/cass/data"
  cat > "$DIR/cass/conf/cassandra.yaml" <<YAML
cluster_name: test
num_tokens: 16
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
endpoint_snitch: SimpleSnitch
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7000"
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
storage_port: 7000
native_transport_port: 9042
start_native_transport: true
data_file_directories: [$d/data]
commitlog_directory: $d/commitlog
saved_caches_directory: $d/saved_caches
hints_directory: $d/hints
cdc_raw_directory: $d/cdc_raw
commitlog_sync: periodic
commitlog_sync_period: 10000ms
YAML
  java -Xms512M -Xmx512M -Xss256k -XX:+UseG1GC --add-exports java.base/sun.nio.ch=ALL-UNNAMED \
    --add-exports java.base/jdk.internal.ref=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
    --add-opens java.base/sun.nio.ch=ALL-UNNAMED -Dcassandra.config="file://$DIR/cass/conf/cassandra.yaml" \
    -Dcassandra-foreground=yes -Dcassandra.storagedir="$d" -cp "$DIR/cass/conf:$DIR/cass-lib/*" \
    org.apache.cassandra.service.CassandraDaemon > "$DIR/cassandra.log" 2>&1 &
  echo $! > "$DIR/cassandra.pid"
  for _ in $(seq 1 120); do
    grep -q 'Startup complete' "$DIR/cassandra.log" && { echo "Cassandra up on 127.0.0.1:9042"; return 0; }
    kill -0 "$(cat "$DIR/cassandra.pid")" 2>/dev/null || break
    sleep 1
  done
  tail -20 "$DIR/cassandra.log"; echo "Cassandra did not start" >&2; return 1
}

stop() {
  if [ -f "$DIR/cassandra.pid" ]; then
    pid=$(cat "$DIR/cassandra.pid"); kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    rm -f "$DIR/cassandra.pid"
  fi
  PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
  [ -d "$DIR/pg" ] && as_pg "$PGBIN/pg_ctl -D $DIR/pg -m fast -w stop >/dev/null" || true
}

case "${1:-}" in
  start) stop; rm -rf "$DIR/cass/data"; start_pg; start_cassandra ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
