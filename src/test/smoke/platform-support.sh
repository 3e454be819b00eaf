# Smoke checks for 048, 027, 054 and 034, sourced by .ci/run (uses its check/cmd helpers, $KH, and $art, $cl and
# artifact from artifacts.sh): alrevia:inactive (048), /upload/file (027), available versions from alrevia-local (054),
# then one restart of the platform bundle with a remote shared repository set in etc/ru.alrevia.platform.artifact.cfg
# (034) and a bundle with a ghost relation installed (048's startup report), and a second restart without that setting.
T=target/platform-support
rm -rf $T; mkdir -p $T
mf() { # mf NAME VERSION [OBJECT RELATION]: a bundle manifest, with one runtime object when OBJECT is given
  printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\n' "$1" "$2"
  [[ -n ${3:-} ]] && printf 'Alrevia-Generated-Object: %s:alrevia.runtime.route\nAlrevia-Generated-Object-Configuration: %s\nProvide-Capability: alrevia.runtime.route;objectId=%s;displayName="%s"%s\n' \
    "$3" "$(printf '{"factoryId":"%s"}' "$3" | base64 -w0)" "$3" "$3" "${4:+;relation:List<String>=\"$4\"}"
  return 0
}
bundle() { mf "$@" > $T/$1-$2.mf && jar cfm $T/$1-$2.jar $T/$1-$2.mf; }

# 048: alrevia:inactive lists the bundles that are not active (fragments aside)
bundle smoke.idle 2.1.0
cmd "bundle:install file:$PWD/$T/smoke.idle-2.1.0.jar" >/dev/null
check 'alrevia:inactive lists an installed bundle' bash -c "./platform.sh cmd 'alrevia:inactive' | grep 'smoke.idle' | grep -q Installed"
cmd 'bundle:start smoke.idle'
check 'alrevia:inactive: started, it is gone; no fragment' bash -c "./platform.sh cmd 'alrevia:inactive' > $T/inactive.txt; grep -q State $T/inactive.txt && ! grep -q 'smoke.idle\|org.apache.karaf.features.extension' $T/inactive.txt"

# 027: /upload/file keeps each file under its own name in alrevia-file; a request with no file part is refused
UF=http://127.0.0.1:$((8181 + ${KARAF_PORT_OFFSET:-0}))/cxf/file/upload/file
echo "upload notes $RANDOM" > $T/upload-notes.txt; echo "a;b;$RANDOM" > $T/upload-table.csv
check '/upload/file: two files read back from alrevia-file' bash -c "[[ \$(curl -s -F doc=@$T/upload-notes.txt $UF) == upload-notes.txt && \$(curl -s -F data=@$T/upload-table.csv $UF) == upload-table.csv ]] && ./platform.sh cmd 'cat alrevia-resource://alrevia-file/upload-notes.txt' 'cat alrevia-resource://alrevia-file/upload-table.csv' > $T/upload.txt && grep -qxF \"\$(cat $T/upload-notes.txt)\" $T/upload.txt && grep -qxF \"\$(cat $T/upload-table.csv)\" $T/upload.txt"
check '/upload/file without a file part answers 400' bash -c "[[ \$(curl -s -o /dev/null -w '%{http_code}' -F note=text $UF) == 400 ]]"

# 054: versions deployed to alrevia-local only are listed by objects:container-available-versions
rm -rf "$HOME/.m2/repository/alrevia/versions"
for v in 1.3.0 1.4.0; do bundle alrevia.versions.container $v versioned; done
cmd "$art" "$cl" "$(artifact mvn:alrevia.versions/container/1.3.0 $T/alrevia.versions.container-1.3.0.jar)" 'd = $art deployLocal $a' \
  "$(artifact mvn:alrevia.versions/container/1.4.0 $T/alrevia.versions.container-1.4.0.jar)" 'd = $art deployLocal $a' > $T/deploy-local.txt 2>&1 || true
cmd 'bundle:install -s mvn:alrevia.versions/container/1.4.0' >/dev/null
check 'container-available-versions: both versions from alrevia-local, the installed one marked' bash -c "./platform.sh cmd 'objects:container-available-versions alrevia.versions.container' > $T/versions.txt; grep -q '^ .* 1.3.0 .*alrevia-local' $T/versions.txt && grep -q '^\\*.* 1.4.0 .*alrevia-local' $T/versions.txt"

# 034 + 048: the shared repository made remote by the settings file (stand-in server); a ghost relation; restart
java stubs/RepositoryServer.java 0 $T/server > $T/server.log 2>&1 &
rs=$!
for _ in $(seq 30); do grep -q LISTENING $T/server.log && break; sleep 1; done
printf 'shared.type = nexus\nshared.lookupEnabled = false\nshared.host = http://127.0.0.1:%s\nshared.repositoryPath = /repository/shared-remote\n' \
  "$(awk '/LISTENING/{print $2}' $T/server.log)" > $KH/etc/ru.alrevia.platform.artifact.cfg
for _ in $(seq 30); do cmd 'config:list "(service.pid=ru.alrevia.platform.artifact)"' | grep -q 'shared.type = nexus' && break; sleep 1; done
# (the health table lists ghosts in hash order; lost-connection's row is the Ghost Objects row itself)
bundle smoke.ghost 1.0.0 ghost-orphan lost-connection:alrevia.runtime.connection:connection:USE
cmd "bundle:install -s file:$PWD/$T/smoke.ghost-1.0.0.jar" >/dev/null
restart_platform() { # restart the platform bundle and wait for its commands, its Blueprint services and its report
  local lines; lines=$(wc -l < $KH/karaf.out)
  cmd 'bundle:restart ru.alrevia.platform' >/dev/null
  for _ in $(seq 90); do ./platform.sh cmd 'alrevia:platform-health' 2>/dev/null | grep -q Ghost &&
    cmd 'service:list ru.alrevia.security.vault.runtime.AlreviaVault' 2>/dev/null | grep -q 'id = default' &&
    tail -n +$((lines + 1)) $KH/karaf.out | grep -q 'alrevia:inactive' && break; sleep 2; done
  tail -n +$((lines + 1)) $KH/karaf.out | sed 's/\x1b\[[0-9;]*m//g' > $T/report.txt
}
restart_platform
check 'startup report after a restart: Ghost Objects WARN row' bash -c "grep 'Ghost Objects' $T/report.txt | grep -q '^WARN .*lost-connection:alrevia.runtime.connection' && grep -q 'Overall HealthCheck status: WARN' $T/report.txt"
for n in first second; do mkdir -p $T/$n && echo "$n $RANDOM" > $T/$n/$n.txt && jar cf $T/$n.jar -C $T/$n .; done
cmd "$art" "$cl" "$(artifact mvn:alrevia.versions/first/1.0 $T/first.jar)" 'd = $art deployShared $a' \
  "$(artifact mvn:alrevia.versions/second/2.0 $T/second.jar)" 'd = $art deployShared $a' > $T/deploy-shared.txt 2>&1 || true
S=$T/server/shared-remote/alrevia/versions
check 'remote repository from the settings file: two artifacts stored by the server' bash -c "cmp -s $T/first.jar $S/first/1.0/first-1.0.jar && cmp -s $T/second.jar $S/second/2.0/second-2.0.jar"
kill $rs 2>/dev/null || true
cmd 'config:delete ru.alrevia.platform.artifact'
restart_platform
