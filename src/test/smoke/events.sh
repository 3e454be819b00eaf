#!/bin/bash
# 020/021 smoke, events part 2 (after events.gogo): crm subscribes to "orders", erp publishes, crm's default route
# answers the delivery, crm unsubscribes; without a permitted X-ForwardedUser the endpoint answers 403.
# Usage: bash src/test/smoke/events.sh <http port>
EV=http://127.0.0.1:${1:-8181}/cxf/events
post() { curl -s -w ' %{http_code}\n' -H 'Content-Type: application/json' -H "X-ForwardedUser: $1" -d "$3" "$EV/$2"; }
echo "SUBSCRIBE $(post erp subscribe '{"systemUUID":"crm-uuid","topicName":"orders","subscriptionType":"push"}')"
echo "PUBLISH $(post erp publish '{"systemUUID":"erp-uuid","topicName":"orders","order":42}')"
echo "UNSUBSCRIBE $(post erp unsubscribe '{"systemUUID":"crm-uuid","topicName":"orders"}')"
echo "PUBLISH-AFTER $(post erp publish '{"systemUUID":"erp-uuid","topicName":"orders","order":43}')"
echo "FORBIDDEN $(post nobody subscribe '{"systemUUID":"crm-uuid","topicName":"orders","subscriptionType":"push"}')"
