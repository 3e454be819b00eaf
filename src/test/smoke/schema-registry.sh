#!/usr/bin/env bash
# 013 smoke: save two stylesheets through the SOAP registry and read one back by name.
# Usage: KARAF_PORT_OFFSET=<off> bash src/test/smoke/schema-registry.sh   (prints SCHEMA-REGISTRY-OK)
set -euo pipefail
NS=http://www.registry-vendor.example/registry-schema-service/
U=http://127.0.0.1:$((8181 + ${KARAF_PORT_OFFSET:-0}))/cxf/registry-schema-service
soap() { curl -sf -H 'Content-Type: text/xml' -d "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:r=\"$NS\"><s:Header><r:createdBy>smoke</r:createdBy></s:Header><s:Body>$1</s:Body></s:Envelope>" "$U"; }
store() { # store NAME CONTENT: the resource, then its info; prints the resource id
  local id
  id=$(soap "<r:loadResourceRequest><r:resourceValue>$(printf '%s' "$2" | base64 -w0)</r:resourceValue></r:loadResourceRequest>" | sed -n 's#.*<response[^>]*>\([0-9]*\)</response>.*#\1#p')
  soap "<r:loadResourceInfoRequest><r:name>$1</r:name><r:path>xsl</r:path><r:idResource>$id</r:idResource><r:version>1.0</r:version><r:description>smoke</r:description><r:convertor>false</r:convertor><r:namespace>urn:smoke</r:namespace><r:namespaceOut>urn:smoke-out</r:namespaceOut></r:loadResourceInfoRequest>" >/dev/null
  echo "$id"
}
id=$(store smoke-common.xsl '<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:template name="greet">Hello</xsl:template></xsl:stylesheet>')
# the stylesheet of examples/xsl-import-route.xml, which imports smoke-common.xsl
store import-example.xsl "$(cat "$(dirname "$0")/../../../examples/import-example.xsl")" >/dev/null
soap "<r:getResourceInfoListByNameRequest><r:name>smoke-common.xsl</r:name></r:getResourceInfoListByNameRequest>" \
  | grep -q "<idResource>$id</idResource>" && echo SCHEMA-REGISTRY-OK
