# Smoke checks for 034/035/058 (artifacts and installers), sourced by .ci/run after ./platform.sh start;
# uses its check/cmd helpers. Drives the services through Karaf's shell ($.context method calls).
check 'artifact service' bash -c "./platform.sh cmd 'service:list ru.alrevia.platform.core.artifact.service.ArtifactService' | grep -q 'compname = artifactService'"
check 'repositories in org.ops4j.pax.url.mvn' bash -c "./platform.sh cmd 'config:list \"(service.pid=org.ops4j.pax.url.mvn)\"' | grep -q 'org.ops4j.pax.url.mvn.repositories = .*/cave/maven/alrevia-local@id=alrevia-local'"
check 'cluster:group-list' bash -c "./platform.sh cmd 'cluster:group-list' | grep -q default"
mkdir -p target/artifact-probe/p && echo hello > target/artifact-probe/p/hello.txt && jar cf target/artifact-probe/probe.jar -C target/artifact-probe/p .
java stubs/RepositoryServer.java 0 target/artifact-probe/server > target/artifact-probe/server.log 2>&1 &
rpid=$!
for _ in $(seq 30); do grep -q LISTENING target/artifact-probe/server.log && break; sleep 1; done
rport=$(awk '/LISTENING/{print $2}' target/artifact-probe/server.log)
art='art = $.context getService ($.context getServiceReference ru.alrevia.platform.core.artifact.service.ArtifactService)'
cl='cl = ($art getClass) getClassLoader'
artifact() { # artifact COORDINATES FILE: gogo lines that build artifact $a (a jar) from FILE
  printf '%s\n' 'str = $cl loadClass java.lang.String' 'a = (($cl loadClass ru.alrevia.platform.core.artifact.Artifacts) getMethod create $str) invoke $nothing UNTYPED_BINARY' \
    "(\$a getCoordinates) set (((\$cl loadClass ru.alrevia.platform.core.artifact.ArtifactCoordinates) getMethod fromUrl \$str) invoke \$nothing $1)" \
    "\$a setContent (new java.io.FileInputStream $PWD/$2)"
}
cmd "$art" "$cl" "$(artifact mvn:test.alrevia/probe/1.0 target/artifact-probe/probe.jar)" 'd = $art deployLocal $a' 'echo DEPLOYED ($d getLocation)' \
  'r = (((($art installers) local) artifact $d) typed ($cl loadClass ru.alrevia.platform.core.artifact.installer.builder.typed.JarInstaller)) install' \
  'echo JAR-INSTALLED ($r isSuccessful) ($r getObject)' > target/artifact-probe/local.txt 2>&1 || true
check 'deployLocal + jar installer (wrap:mvn: from alrevia-local)' grep -q 'JAR-INSTALLED true wrap_mvn_test.alrevia_probe_1.0' target/artifact-probe/local.txt
echo '<blueprint xmlns="http://www.osgi.org/xmlns/blueprint/v1.0.0"/>' > target/artifact-probe/probe-blueprint.xml
cmd "$art" "$cl" "$(artifact mvn:test.alrevia/probe-blueprint/1.0/xml target/artifact-probe/probe-blueprint.xml)" \
  'd = $art deployLocal $a' 'r = (((($art installers) local) artifact $d) typed ($cl loadClass ru.alrevia.platform.core.artifact.installer.builder.typed.BlueprintInstaller)) install' \
  'echo BLUEPRINT-INSTALLED ($r isSuccessful) ($r getObject)' > target/artifact-probe/blueprint.txt 2>&1 || true
check 'deployLocal + blueprint installer' grep -q 'BLUEPRINT-INSTALLED true probe-blueprint' target/artifact-probe/blueprint.txt
cmd "$art" "$cl" 'desc = ($cl loadClass ru.alrevia.platform.core.artifact.repository.impl.RepositoryDescriptorImpl) newInstance' \
  "\$desc setName remote-$rport" '$desc setType nexus' '$desc setLookupEnabled false' "\$desc setHost http://127.0.0.1:$rport" '$desc setRepositoryPath /repository/releases' \
  '$art addRepositoryDescriptor $desc' "$(artifact mvn:test.alrevia/probe/1.0 target/artifact-probe/probe.jar)" "d = (\$art getRepository remote-$rport) deploy \$a" > target/artifact-probe/remote.txt 2>&1 || true
check 'deploy to remote repository (stand-in server)' test -f target/artifact-probe/server/releases/test/alrevia/probe/1.0/probe-1.0.jar
# features go in without refreshing bundles (noRefresh), so the platform bundle keeps running during the calls
feat='fi = $cl loadClass ru.alrevia.platform.core.artifact.ext.features.FeatureInstaller'
cmd "$art" "$cl" "$feat" 'r = (((((($art installers) local) typed $fi) feature scheduler) noRefresh) install)' 'echo LOCAL-FEATURE ($r isSuccessful)' \
  'sm = $.context getService ($.context getServiceReference ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceManager)' \
  'r = ((((((($art installers) cluster) typed $fi) inSequence seq-1) feature eventadmin) noRefresh) install)' \
  'each ((($sm getSequence seq-1) getEvent) getSequence) { echo SEQUENCE-ITEM (($it getEvent) getName) (($it getEvent) getType) }' \
  '$sm produceSequence seq-1' '$sm releaseSequence seq-1' \
  'r = (((((($art installers) cluster) typed $fi) feature webconsole) noRefresh) install)' 'echo CLUSTER-FEATURE ($r isSuccessful)' \
  > target/artifact-probe/features.txt 2>&1 || true
check 'local feature installer' grep -q 'LOCAL-FEATURE true' target/artifact-probe/features.txt
check 'cluster feature installer' bash -c "grep -q 'CLUSTER-FEATURE true' target/artifact-probe/features.txt && ./platform.sh cmd 'cluster:feature-list -i alrevia' | grep -q webconsole"
check 'cluster sequence' grep -q 'SEQUENCE-ITEM eventadmin FeatureInstalled' target/artifact-probe/features.txt
kill $rpid 2>/dev/null || true
