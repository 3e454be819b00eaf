#!/usr/bin/env bash
# Issue 11 smoke: save a schema through the SOAP registry and read it back by name.
# Usage: KARAF_PORT_OFFSET=<off> bash src/test/smoke/schema-registry.sh   (prints SCHEMA-REGISTRY-OK)
set -euo pipefail
NS=http://www.registry-vendor.example/registry-schema-service/
U=http://127.0.0.1:$((8181 + ${KARAF_PORT_OFFSET:-0}))/cxf/registry-schema-service
soap() { curl -sf -H 'Content-Type: text/xml' -d "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:r=\"$NS\"><s:Header><r:createdBy>smoke</r:createdBy></s:Header><s:Body>$1</s:Body></s:Envelope>" "$U"; }
XSL='<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:template name="greet">Hello</xsl:template></xsl:stylesheet>'
id=$(soap "<r:loadResourceRequest><r:resourceValue>$(printf '%s' "$XSL" | base64 -w0)</r:resourceValue></r:loadResourceRequest>" | sed -n 's#.*<response[^>]*>\([0-9]*\)</response>.*#\1#p')
soap "<r:loadResourceInfoRequest><r:name>smoke-common.xsl</r:name><r:path>xsl</r:path><r:idResource>$id</r:idResource><r:version>1.0</r:version><r:description>smoke</r:description><r:convertor>false</r:convertor><r:namespace>urn:smoke</r:namespace><r:namespaceOut>urn:smoke-out</r:namespaceOut></r:loadResourceInfoRequest>" >/dev/null
soap "<r:getResourceInfoListByNameRequest><r:name>smoke-common.xsl</r:name></r:getResourceInfoListByNameRequest>" \
  | grep -q "<idResource>$id</idResource>" && echo SCHEMA-REGISTRY-OK
