#!/usr/bin/env bash
# Starts, drives and stops the platform in Apache Karaf 4.4.10.
#   ./platform.sh start          build the bundle, get Karaf (once), boot it with the platform feature
#   ./platform.sh cmd 'c1' 'c2'  run shell commands through bin/client in batch mode
#   ./platform.sh stop           stop Karaf by the pid in karaf.pid
# KARAF_WORK (default: ./run) is where Karaf is unpacked; Karaf's stdout goes to $KH/karaf.out.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
WORK=${KARAF_WORK:-$ROOT/run}
KV=4.4.10
KH=$WORK/apache-karaf-$KV
unset KARAF_HOME
export JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"

OFF=${KARAF_PORT_OFFSET:-0}
client() { "$KH/bin/client" -a $((8101 + OFF)) -u karaf -p karaf -b "$@"; }
cmd() { printf '%s\n' "$@" | client; }

setup() {
  mvn -B -q package -DskipTests
  if [[ ! -d $KH ]]; then
    mkdir -p "$WORK"
    mvn -B -q dependency:copy -Dartifact=org.apache.karaf:apache-karaf:$KV:tar.gz -DoutputDirectory="$WORK"
    tar xzf "$WORK/apache-karaf-$KV.tar.gz" -C "$WORK"
    sed -i -e 's/^#karaf = karaf,_g_:admingroup/karaf = karaf,_g_:admingroup/' \
           -e 's/^#_g_\\:admingroup = /_g_\\:admingroup = /' "$KH/etc/users.properties"
    sed -i -e 's/^sshHost = 0.0.0.0/sshHost = 127.0.0.1/' -e "s/^sshPort = 8101/sshPort = $((8101 + OFF))/" "$KH/etc/org.apache.karaf.shell.cfg"
    sed -i -e "s/^rmiRegistryPort = 1099/rmiRegistryPort = $((1099 + OFF))/" \
           -e "s/^rmiServerPort = 44444/rmiServerPort = $((44444 + OFF))/" "$KH/etc/org.apache.karaf.management.cfg"
    if (( OFF )); then echo "org.osgi.service.http.port = $((8181 + OFF))" > "$KH/etc/org.ops4j.pax.web.cfg"; fi
  fi
  # Cellar's Hazelcast on loopback only, port 5701+offset, its own group (before cellar installs)
  if [[ ! -f $KH/etc/hazelcast.xml ]]; then
    mvn -B -q dependency:copy -Dartifact=org.apache.karaf.cellar:apache-karaf-cellar:4.2.1:xml:hazelcast -DoutputDirectory="$WORK"
    sed -e "s#<name>cellar</name>#<name>cellar-$OFF</name>#" \
        -e "s#<port auto-increment=\"true\" port-count=\"100\">5701</port>#<port auto-increment=\"false\">$((5701 + OFF))</port>#" \
        -e 's#<multicast enabled="true">#<multicast enabled="false">#' \
        -e 's#<tcp-ip enabled="false">#<tcp-ip enabled="true">#' \
        -e "s#<interface>127.0.0.1</interface>#<member>127.0.0.1:$((5701 + OFF))</member>#" \
        -e 's#<interfaces enabled="false">#<interfaces enabled="true">#' \
        -e 's#<interface>10.10.1.\*</interface>#<interface>127.0.0.1</interface>#' \
        -e 's#</properties>#    <property name="hazelcast.phone.home.enabled">false</property>\n        <property name="hazelcast.socket.bind.any">false</property>\n    </properties>#' \
        "$WORK/apache-karaf-cellar-4.2.1-hazelcast.xml" > "$KH/etc/hazelcast.xml"
  fi
  # Cellar keeps each node's Maven URL configuration (the artifact repositories are per node) out of its config sync;
  # the group "alrevia", where the applications install their features, gets the default group's settings
  if [[ ! -f $KH/etc/org.apache.karaf.cellar.groups.cfg ]]; then
    mvn -B -q dependency:copy -Dartifact=org.apache.karaf.cellar:apache-karaf-cellar:4.2.1:cfg:groups -DoutputDirectory="$WORK"
    sed -e 's#^\( *\)org.ops4j.pax.logging, \\$#&\n\1org.ops4j.pax.url.mvn, \\#' -e 's/^groups = default$/groups = default, alrevia/' \
        "$WORK/apache-karaf-cellar-4.2.1-groups.cfg" | awk '{ print } /^default\./ { copy = 1 } copy { sub(/^default\./, "alrevia."); tail = tail $0 "\n" }
        END { printf "%s", tail }' > "$KH/etc/org.apache.karaf.cellar.groups.cfg"
  fi
  # this node is a member of the "alrevia" cluster group only
  if [[ ! -f $KH/etc/org.apache.karaf.cellar.node.cfg ]]; then
    mvn -B -q dependency:copy -Dartifact=org.apache.karaf.cellar:apache-karaf-cellar:4.2.1:cfg:node -DoutputDirectory="$WORK"
    sed -e 's/^groups = default$/groups = alrevia/' "$WORK/apache-karaf-cellar-4.2.1-node.cfg" > "$KH/etc/org.apache.karaf.cellar.node.cfg"
  fi
  # the artifact repositories' URLs point at this Karaf's HTTP port
  grep -q '^alrevia.org.osgi.service.http.port' "$KH/etc/system.properties" ||
    echo "alrevia.org.osgi.service.http.port = $((8181 + OFF))" >> "$KH/etc/system.properties"
  # mvn: URLs also resolve from the repositories the artifact service publishes
  grep -q 'repositories.alrevia.custom}' "$KH/etc/org.ops4j.pax.url.mvn.cfg" ||
    sed -i 's#^\(    https://oss.sonatype.org/content/repositories/ops4j-snapshots@id=ops4j.sonatype.snapshots.deploy@snapshots@noreleases\)$#\1, \\\n    ${org.ops4j.pax.url.mvn.repositories.alrevia.custom}#' "$KH/etc/org.ops4j.pax.url.mvn.cfg"
  # bundle replacements: camel's xml-specs-api pairs woodstox-core-asl 4.4.1 with stax2-api 4.2.1, which breaks
  # StAX parsing (hibernate.cfg.xml); one jaxb-runtime, so that no feature change rewires jaxb-xjc and refreshes CXF and
  # the platform; jndi/jms core 4.4.10 and cxf-rt-rs-security-jose-jaxrs/oauth2 3.6.10 are missing on Central
  cat > "$KH/etc/org.apache.karaf.features.xml" <<'XML'
<featuresProcessing xmlns="http://karaf.apache.org/xmlns/features-processing/v1.0.0">
  <bundleReplacements>
    <bundle originalUri="mvn:org.codehaus.woodstox/woodstox-core-asl/4.4.1"
            replacement="mvn:com.fasterxml.woodstox/woodstox-core/6.6.2" mode="maven"/>
    <bundle originalUri="mvn:org.apache.servicemix.bundles/org.apache.servicemix.bundles.jaxb-runtime/2.3.1_1"
            replacement="mvn:org.apache.servicemix.bundles/org.apache.servicemix.bundles.jaxb-runtime/2.3.2_1" mode="maven"/>
    <bundle originalUri="mvn:org.apache.cxf/cxf-rt-rs-security-jose-jaxrs/3.6.10"
            replacement="mvn:org.apache.cxf/cxf-rt-rs-security-jose-jaxrs/3.6.9" mode="maven"/>
    <bundle originalUri="mvn:org.apache.cxf/cxf-rt-rs-security-oauth2/3.6.10"
            replacement="mvn:org.apache.cxf/cxf-rt-rs-security-oauth2/3.6.9" mode="maven"/>
    <bundle originalUri="mvn:org.apache.karaf.jndi/org.apache.karaf.jndi.core/4.4.10"
            replacement="mvn:org.apache.karaf.jndi/org.apache.karaf.jndi.core/4.4.9" mode="maven"/>
    <bundle originalUri="mvn:org.apache.karaf.jms/org.apache.karaf.jms.core/4.4.10"
            replacement="mvn:org.apache.karaf.jms/org.apache.karaf.jms.core/4.4.9" mode="maven"/>
  </bundleReplacements>
</featuresProcessing>
XML
  # the JVM options Ignite 2.17 needs on Java 17 (043's Ignite starter): the tests' own, from pom.xml's argLine
  grep -q 'jdk.internal.misc' "$KH/bin/setenv" ||
    echo "export EXTRA_JAVA_OPTS=\"\$EXTRA_JAVA_OPTS $(sed -n '/<argLine>/,/<\/argLine>/p' pom.xml | grep -o -- '--add-opens=[^ <]*' | tr '\n' ' ')\"" >> "$KH/bin/setenv"
  # the platform's features repository and feature boot with Karaf
  local cfg=$KH/etc/org.apache.karaf.features.cfg repo="file:$ROOT/target/features/features.xml"
  grep -q "$repo" "$cfg" || sed -i "s#^featuresRepositories = \\\\#featuresRepositories = \\\\\n    $repo, \\\\#" "$cfg"
  grep -q 'alrevia-platform/' "$cfg" || sed -i 's#^featuresBoot = \\#featuresBoot = \\\n    alrevia-platform/1.0.0.SNAPSHOT, \\#' "$cfg"
}

start() {
  setup
  rm -f "$KH/karaf.pid" "$KH/karaf.out"
  KARAF_REDIRECT="$KH/karaf.out" "$KH/bin/start"
  local t0=$SECONDS out pid=
  until out=$(echo 'shell:echo KARAF-READY' | client 2>/dev/null) && [[ $out == *KARAF-READY* ]]; do
    [[ -z $pid && -s $KH/karaf.pid ]] && pid=$(cat "$KH/karaf.pid")
    if [[ -n $pid ]] && ! kill -0 "$pid" 2>/dev/null; then echo "karaf died" >&2; return 1; fi
    (( SECONDS - t0 > 180 )) && { tail -50 "$KH/data/log/karaf.log" >&2; return 1; }
    sleep 1
  done
  # the platform's commands register once its bundle is active
  until cmd 'alrevia:platform-health' >/dev/null 2>&1; do
    (( SECONDS - t0 > 240 )) && { tail -50 "$KH/data/log/karaf.log" >&2; return 1; }
    sleep 1
  done
  echo "Karaf is up: $KH (stdout in $KH/karaf.out)"
}

stop() {
  local pid; pid=$(cat "$KH/karaf.pid" 2>/dev/null || true)
  [[ -n $pid ]] && kill -0 "$pid" 2>/dev/null || return 0
  "$KH/bin/stop" || true
  for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || return 0; sleep 1; done
  kill -9 "$pid"
}

"$@"
