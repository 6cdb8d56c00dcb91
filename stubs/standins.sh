#!/usr/bin/env bash
# Starts and stops the stand-in servers and runs the host launcher, from the project's root:
#   stubs/standins.sh db-start [data.sql]   H2 TCP server on DBConnectString's port, files under
#                                           target/h2db, kept between runs; a new database gets
#                                           stubs/schema.sql and the data file (default
#                                           stubs/example-data.sql)
#   stubs/standins.sh db-reset [data.sql]   stops the database, deletes it and starts it afresh
#   stubs/standins.sh ldap-start [file.ldif] in-memory LDAPS server on OIDSSLPort with the entries
#                                           of the LDIF file (default stubs/example.ldif)
#   stubs/standins.sh run precheck|upgrade  runs the host launcher for one step
#   stubs/standins.sh stop                  stops both servers
# SETTINGS names the settings file (default stubs/example.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
SETTINGS=${SETTINGS:-stubs/example.properties}
KEYSTORE=target/ldap-keystore.p12
KEYSTORE_PASSWORD=standin

setting() { sed -n "s/^$1=//p" "$SETTINGS" | tail -n 1; }
IFS=: read -r DB_HOST DB_PORT DB_SID <<< "$(setting DBConnectString)"

classpath() {
  if [ ! -f target/classpath.txt ] || [ ! -d target/classes ]; then
    mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
  fi
  echo "target/classes:$(cat target/classpath.txt)"
}

wait_for_port() {
  for _ in $(seq 1 60); do
    (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null && return 0
    sleep 0.5
  done
  echo "nothing listens on $1:$2; see $3" >&2
  return 1
}

load_sql() {
  java -cp "$(classpath)" oracle.jdbc.LoadScript "$(setting DBConnectString)" "SYS AS SYSDBA" \
    "$(setting SYSPassword)" "$@"
}

stop_pid() {
  if [ -f "$1" ]; then
    kill "$(cat "$1")" 2>/dev/null || true
    rm -f "$1"
  fi
}

case "${1:-}" in
  db-start)
    cp=$(classpath)
    mkdir -p target/h2db
    fresh=$([ -f "target/h2db/$DB_SID.mv.db" ] || echo yes)
    nohup java -cp "$cp" org.h2.tools.Server -tcp -tcpPort "$DB_PORT" -ifNotExists \
      -baseDir "$PWD/target/h2db" > target/h2.log 2>&1 &
    echo $! > target/h2.pid
    wait_for_port "$DB_HOST" "$DB_PORT" target/h2.log
    if [ -n "$fresh" ]; then
      load_sql stubs/schema.sql "${2:-stubs/example-data.sql}"
      echo "database $DB_SID created and loaded with ${2:-stubs/example-data.sql}"
    fi
    echo "database stand-in listens on $DB_HOST:$DB_PORT"
    ;;
  db-reset)
    stop_pid target/h2.pid
    sleep 1
    rm -rf target/h2db
    "$0" db-start "${2:-stubs/example-data.sql}"
    ;;
  ldap-start)
    cp=$(classpath)
    ldif=${2:-stubs/example.ldif}
    if [ ! -f "$KEYSTORE" ]; then
      keytool -genkeypair -keystore "$KEYSTORE" -storetype PKCS12 -storepass "$KEYSTORE_PASSWORD" \
        -alias ldap -keyalg RSA -keysize 2048 -dname "CN=$(setting OIDHost)" \
        -ext "SAN=dns:$(setting OIDHost)" -validity 3650
    fi
    # The base DNs are the entries whose parent is not in the file.
    base_dns=$(sed -n 's/^dn: *//p' "$ldif" | awk '{ dn[NR] = $0; have[$0] = 1 }
      END { for (i = 1; i <= NR; i++) { p = dn[i]; sub(/^[^,]*,?/, "", p); if (!(p in have)) print dn[i] } }')
    args=()
    while IFS= read -r dn; do args+=(--baseDN "$dn"); done <<< "$base_dns"
    nohup java -cp "$cp" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
      --port "$(setting OIDSSLPort)" --useSSL --keyStorePath "$KEYSTORE" \
      --keyStorePassword "$KEYSTORE_PASSWORD" --keyStoreType PKCS12 "${args[@]}" \
      --ldifFile "$ldif" --additionalBindDN "$(setting OIDAdministrator)" \
      --additionalBindPassword "$(setting OIDAdministratorPassword)" > target/ldap.log 2>&1 &
    echo $! > target/ldap.pid
    wait_for_port "$(setting OIDHost)" "$(setting OIDSSLPort)" target/ldap.log
    echo "directory stand-in listens on $(setting OIDHost):$(setting OIDSSLPort) with $ldif"
    ;;
  run)
    java -Djavax.net.ssl.trustStore="$KEYSTORE" -Djavax.net.ssl.trustStorePassword="$KEYSTORE_PASSWORD" \
      -cp "$(classpath)" oracle.ias.mrua.Launcher "$SETTINGS" "${2:?precheck or upgrade}"
    ;;
  stop)
    stop_pid target/h2.pid
    stop_pid target/ldap.pid
    ;;
  *)
    sed -n '2,13p' "$0"
    exit 2
    ;;
esac
