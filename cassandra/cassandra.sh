#!/usr/bin/env bash
# Fetches Apache Cassandra with Maven, starts it on 127.0.0.1:9042 and applies conf/schema.cql.
# Usage: cassandra/cassandra.sh [start|stop]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
work=$here/target

if [ "${1:-start}" = stop ]; then
  if [ -f "$work/cassandra.pid" ]; then
    pid=$(cat "$work/cassandra.pid")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -9 "$pid" 2>/dev/null || true
    rm -f "$work/cassandra.pid"
  fi
  exit 0
fi

[ -d "$work/lib" ] || mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$work/lib" -DincludeScope=runtime
[ -d "$root/target/lib" ] || mvn -q -B -f "$root/pom.xml" dependency:copy-dependencies -DoutputDirectory="$root/target/lib" -DincludeScope=runtime
mkdir -p "$work/data"

opens=""
for p in java.base/jdk.internal.loader java.base/jdk.internal.ref java.base/jdk.internal.reflect \
    java.base/jdk.internal.math java.base/jdk.internal.module java.base/jdk.internal.util.jar \
    java.base/java.lang.module java.base/sun.nio.ch java.base/java.io java.base/java.nio \
    java.base/java.util java.base/java.util.concurrent java.base/java.util.concurrent.atomic \
    java.base/java.lang java.base/java.lang.reflect java.base/java.math java.base/java.net \
    jdk.management/com.sun.management.internal; do
  opens="$opens --add-opens $p=ALL-UNNAMED"
done
for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch \
    java.management.rmi/com.sun.jmx.remote.internal.rmi java.rmi/sun.rmi.registry \
    java.rmi/sun.rmi.server java.sql/java.sql; do
  opens="$opens --add-exports $p=ALL-UNNAMED"
done

if ! (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then
  # shellcheck disable=SC2086
  nohup java -Xms1g -Xmx1g -XX:+UseG1GC -Djdk.attach.allowAttachSelf=true $opens \
    -Dcassandra.config="file://$here/cassandra.yaml" -Dcassandra.storagedir="$work/data" \
    -Dcassandra-foreground=yes -Dcassandra.jmx.local.port=7199 \
    -cp "$work/lib/*" org.apache.cassandra.service.CassandraDaemon > "$work/cassandra.log" 2>&1 &
  echo $! > "$work/cassandra.pid"
  for _ in $(seq 1 120); do
    (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null && break
    kill -0 "$(cat "$work/cassandra.pid")" 2>/dev/null || { tail -50 "$work/cassandra.log"; exit 1; }
    sleep 1
  done
fi

cp=$(ls "$root"/target/lib/*.jar | tr '\n' ':')
jshell --class-path "$cp" -q - <<JSHELL
var cluster = com.datastax.driver.core.Cluster.builder().addContactPoint("127.0.0.1").build();
var session = cluster.connect();
for (String cql : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("$root/conf/schema.cql"))).split(";")) { if (!cql.isBlank()) session.execute(cql); }
cluster.close();
System.out.println("Cassandra is up on 127.0.0.1:9042 with conf/schema.cql applied");
/exit
JSHELL
