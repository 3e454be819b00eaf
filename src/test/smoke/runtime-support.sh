# Smoke checks for the runtime support of 064, 061 and 043, sourced by .ci/run after the service and Ignite
# examples are deployed; uses its check/cmd helpers, $KH and target/test-cp.txt (the test classpath).
OFF=${KARAF_PORT_OFFSET:-0}

# 064: a secret with URI-special characters, put in the vault, reaches an endpoint URI's option unchanged through
# {{ALREVIA_SECRETS_URI:...}}; the same secret read as text through {{ALREVIA_SECRETS:...}}
for _ in $(seq 90); do cmd 'service:list ru.alrevia.security.vault.runtime.AlreviaVault' 2>/dev/null | grep -q 'id = default' && break; sleep 1; done
cmd 'ref = $.context getServiceReference ru.alrevia.security.vault.runtime.AlreviaVault' 'vault = $.context getService $ref' '$vault setData smoke.uri-secret "p&ss+w rd"'
cp src/test/resources/smoke/vault-uri-route.xml $KH/deploy/
for _ in $(seq 30); do grep -q 'smoke.uri-secret through the endpoint URI' $KH/data/log/karaf.log && break; sleep 1; done
check '{{ALREVIA_SECRETS_URI:...}} in an endpoint option, {{ALREVIA_SECRETS:...}} as text' \
  grep -qF 'smoke.uri-secret through the endpoint URI: [p&ss+w rd], as text: [p&ss+w rd]' $KH/data/log/karaf.log

# 061: the platform's AlreviaServiceConnectorRegistry and the connectors examples/service-route.xml publishes for the
# profiles a and b: each profile's call goes through its own in and out connector; profile c has none, so the route
# answers itself
cmd 'jaas:realm-manage --realm karaf --module ru.alrevia.platform.runtime.security.jaas.modules.resources.ResourceLoginModule' \
  'jaas:user-add conn-a s3cret' 'jaas:role-add conn-a PROFILE_a' 'jaas:user-add conn-b s3cret' 'jaas:role-add conn-b PROFILE_b' \
  'jaas:user-add conn-c s3cret' 'jaas:role-add conn-c PROFILE_c' 'jaas:update'
HC=http://127.0.0.1:$((8181 + OFF))/cxf/service-example/publish
call_as() { curl -s -u "$1:s3cret" -X POST -H 'Content-Type: application/json' -d '{}' $HC; }
for _ in $(seq 60); do call_as conn-a | grep -q connector && break; sleep 1; done
check 'connector registry: PROFILE_a reaches the a connectors, PROFILE_b the b connectors' bash -c "
  [[ \$(curl -s -u conn-a:s3cret -X POST -H 'Content-Type: application/json' -d '{}' $HC) == '{} connector-a-in connector-a-out' ]] &&
  [[ \$(curl -s -u conn-b:s3cret -X POST -H 'Content-Type: application/json' -d '{}' $HC) == '{} connector-b-in connector-b-out' ]]"
check 'connector registry: no connector for PROFILE_c, the route answers itself' bash -c "
  curl -s -u conn-c:s3cret -X POST -H 'Content-Type: application/json' -d '{}' $HC | grep -qE '^X-User=conn-c X-SystemName=c cached=conn-c time=[0-9]+$'"

# 043: a second Hazelcast member (test classpath, 127.0.0.1) joins the platform's Cellar cluster and leaves;
# DisconnectedMembershipListener restores the TTL timers of examples/ignite-ttl-route.xml (logged; a key put with a TTL
# of 40 s before the member joins gives it a timer to restore, as an empty TTL cache logs nothing)
IG='ctx = ($.context getService (($.context getServiceReferences org.apache.camel.CamelContext "(camel.context.name=alrevia-ignite-example)") 0))'
for _ in $(seq 60); do cmd "$IG" 'echo IGNITE-EXAMPLE-UP' 2>/dev/null | grep -q IGNITE-EXAMPLE-UP && break; sleep 1; done
RESTORED='Restored [0-9]* CompletionTimeout conditions'
restored=$(grep -c "$RESTORED" $KH/data/log/karaf.log || true)
cmd "$IG" '($ctx createProducerTemplate) sendBodyAndHeaders direct:ignite-ttl-put "" [CamelIgniteCacheKey=member-example CamelIgniteTTL=40s]' || true
java -cp "target/test-classes:$(cat target/test-cp.txt)" ru.alrevia.platform.core.support.runtime.ignite.ttl.HazelcastMember \
  cellar-$OFF $((5701 + OFF)) $((5751 + OFF)) 1 > target/hazelcast-member.log 2>&1 || true
for _ in $(seq 20); do (( $(grep -c "$RESTORED" $KH/data/log/karaf.log) > restored )) && break; sleep 1; done
check 'DisconnectedMembershipListener: a member joins and leaves, the TTL timers restored' bash -c "
  grep -q '^joined: 2 members' target/hazelcast-member.log && grep -q '^left' target/hazelcast-member.log &&
  (( \$(grep -c '$RESTORED' $KH/data/log/karaf.log) > $restored ))"
