#!/usr/bin/env bash
# Smoke check of the OData engine, the packet/volume/archive routes and the htpasswd REST resource
# (parts 001-007) on a running platform: KARAF_PORT_OFFSET=<n> examples/odata-files-smoke.sh
# It creates the H2 data sources and the PRODUCT table, deploys odata-files-routes.xml and checks each job.
set -euo pipefail
cd "$(dirname "$0")/.."
OFF=${KARAF_PORT_OFFSET:-0}
KH=${KARAF_WORK:+$KARAF_WORK/apache-karaf-4.4.10}; KH=${KH:-$PWD/run/apache-karaf-4.4.10}
B=http://127.0.0.1:$((8181 + OFF))
E=$KH/data/example
ok() { echo "SMOKE-OK $*"; }
q() { python3 -c "import sys,urllib.parse;print(urllib.parse.quote(sys.argv[1],safe='=&\$'))" "$1"; }
wait_for() { for _ in $(seq 60); do eval "$1" >/dev/null 2>&1 && return 0; sleep 1; done; echo "timeout: $1" >&2; return 1; }

# data sources, the OData model and the example routes
cp examples/odata-model.json examples/odata-demo.sql "$KH/etc/"
printf 'osgi.jdbc.driver.class = org.h2.Driver\ndataSourceName = odatademo\nurl = jdbc:h2:mem:odatademo;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '"'"'%s'"'"'\n' \
  "$KH/etc/odata-demo.sql" > "$KH/etc/org.ops4j.datasource-odatademo.cfg"
printf 'osgi.jdbc.driver.class = org.h2.Driver\ndataSourceName = filesdemo\nurl = jdbc:h2:mem:filesdemo;DB_CLOSE_DELAY=-1\n' > "$KH/etc/org.ops4j.datasource-filesdemo.cfg"
printf 'admin:$apr1$example$0123456789abcdefghijk.\n' > "$KH/etc/atlasmap.htpasswd"
cmp -s examples/odata-files-routes.xml "$KH/deploy/odata-files-routes.xml" || cp examples/odata-files-routes.xml "$KH/deploy/"
wait_for "curl -sf '$B/odata/v4/Products' | grep -q plum"
ok "odata metadata: $(curl -s "$B/odata/v4/\$metadata" | grep -o '<EntitySet Name="Products"[^>]*>')"

# OData: filtered and ordered query with $count, paging with $select, create, update, delete, bad filter
r=$(curl -s "$B/odata/v4/Products?$(q "\$filter=Price gt 4 and contains(Name,'l')&\$orderby=Price desc&\$count=true")")
grep -q '"@odata.count":1,"value":\[{"ID":3,"Name":"plum","Price":12.0}\]' <<< "$r"; ok "odata filter: $r"
r=$(curl -s "$B/odata/v4/Products?$(q "\$orderby=Name asc&\$skip=1&\$top=2&\$select=ID,Name")")
grep -q '"value":\[{"ID":4,"Name":"kiwi"},{"ID":2,"Name":"pear"}\]' <<< "$r"; ok "odata paging: $r"
r=$(curl -s -X POST -H 'Content-Type: application/json' -d '{"Name":"mango","Price":9.5}' "$B/odata/v4/Products")
id=$(grep -o '"ID":[0-9]*' <<< "$r" | cut -d: -f2); [[ $id -ge 100 ]]; ok "odata create: $r"
[[ $(curl -s -o /dev/null -w '%{http_code}' -X PATCH -H 'Content-Type: application/json' -d '{"Price":8.75}' "$B/odata/v4/Products($id)") == 204 ]]
r=$(curl -s "$B/odata/v4/Products?$(q "\$filter=ID eq $id")")
grep -q "\"ID\":$id,\"Name\":\"mango\",\"Price\":8.75" <<< "$r"; ok "odata update (PATCH Price only): $r"
[[ $(curl -s -o /dev/null -w '%{http_code}' -X DELETE "$B/odata/v4/Products($id)") == 204 ]]
! curl -s "$B/odata/v4/Products" | grep -q mango; ok "odata delete: Products($id) gone"
r=$(curl -s "$B/odata/v4/Products?$(q "\$filter=Nope eq 1")"); grep -q '"error"' <<< "$r"; ok "odata bad filter: $r"

# OData read by key (two rows, a missing key), $select without the key, a PATCH of a seeded row that stays
r=$(curl -s "$B/odata/v4/Products(1)"); grep -q '"ID":1,"Name":"apple","Price":3.5}' <<< "$r"; ok "odata read by key: $r"
r=$(curl -s "$B/odata/v4/Products(3)"); grep -q '"ID":3,"Name":"plum","Price":12.0}' <<< "$r"; ok "odata read by key: $r"
[[ $(curl -s -o /dev/null -w '%{http_code}' "$B/odata/v4/Products(999)") == 404 ]]; ok "odata read by key: Products(999) 404"
r=$(curl -s -w ' %{http_code}' "$B/odata/v4/Products?$(q "\$select=Name&\$orderby=ID")")
# (the serializer adds each entity's key and @odata.id to the selection; Price is left out)
grep -q '"value":\[{"@odata.id":"Products(1)","ID":1,"Name":"apple"},{"@odata.id":"Products(2)","ID":2,"Name":"pear"},{"@odata.id":"Products(3)","ID":3,"Name":"plum"},{"@odata.id":"Products(4)","ID":4,"Name":"kiwi"}\]} 200$' <<< "$r"
ok "odata \$select=Name: $r"
[[ $(curl -s -o /dev/null -w '%{http_code}' -X PATCH -H 'Content-Type: application/json' -d '{"Price":4.5}' "$B/odata/v4/Products(2)") == 204 ]]
r=$(curl -s "$B/odata/v4/Products(2)"); grep -q '"ID":2,"Name":"pear","Price":4.5}' <<< "$r"; ok "odata update of a seeded row read back: $r"

# OData on a model whose key is mapped to another column (src/test/smoke/odata-books*): create, read back by key
cp src/test/smoke/odata-books.json "$KH/etc/"
cmp -s src/test/smoke/odata-books-routes.xml "$KH/deploy/odata-books-routes.xml" || cp src/test/smoke/odata-books-routes.xml "$KH/deploy/"
wait_for "curl -sf '$B/odata/v4/Books' | grep -q '\"value\"'"
m=$(curl -s "$B/odata/v4/\$metadata"); [[ $(grep -o '<EntityContainer ' <<< "$m" | wc -l) == 1 ]]
c=$(grep -o '<EntityContainer .*</EntityContainer>' <<< "$m"); grep -q '<EntitySet Name="Products"' <<< "$c"; grep -q '<EntitySet Name="Books"' <<< "$c"
ok "odata metadata with two adapters: one EntityContainer with Products and Books"
r=$(curl -s -w ' %{http_code}' -X POST -H 'Content-Type: application/json' -d '{"Title":"Dune"}' "$B/odata/v4/Books")
grep -q ' 201$' <<< "$r"; id=$(grep -o '"ID":[0-9]*' <<< "$r" | cut -d: -f2); [[ $id -ge 500 ]]; ok "odata create with a mapped key: $r"
r=$(curl -s "$B/odata/v4/Books($id)"); grep -q "\"ID\":$id,\"Title\":\"Dune\"}" <<< "$r"; ok "odata mapped key read back: $r"

# packets: p1 (CRC32) and p3 (MD5) valid, p2 wrong checksum
python3 - "$E" <<'PY'
import sys, os, base64, zlib, hashlib
parts = [b"first part|", b"second part|", b"last part"]
whole = b"".join(parts)
for pid, cs in (("p1", str(zlib.crc32(whole))), ("p2", str(zlib.crc32(whole) + 1)), ("p3", hashlib.md5(whole).hexdigest())):
    d = os.path.join(sys.argv[1], "packets", pid); os.makedirs(d, exist_ok=True)
    for i, p in enumerate(parts, 1):
        open(os.path.join(d, "volume.%d" % i), "wb").write(base64.b64encode(p))
    open(os.path.join(d, ".t"), "w").close(); os.rename(os.path.join(d, ".t"), os.path.join(d, "3." + cs))
PY
wait_for "grep -q 'packet p3' '$KH/data/log/karaf.log'"
grep -q 'packet p1 VALID' "$KH/data/log/karaf.log"; grep -q 'packet p2 INVALID' "$KH/data/log/karaf.log"
grep -q 'packet p3 VALID' "$KH/data/log/karaf.log"; ok "packets: p1 VALID, p2 INVALID, p3 VALID"
wait_for "grep -q '<messageUUID>p3</messageUUID>' '$E/packets-info.xml'"; ok "packet records: $(grep -o '<messageUUID>[^<]*' "$E/packets-info.xml" | tr '\n' ' ')"

# volumes: two volumes rebuilt, listed and recorded
mkdir -p "$E/volumes/v1"; printf 'QUJDRA==' > "$E/volumes/v1/volume.1"; printf 'RUZHSA==' > "$E/volumes/v1/volume.2"
echo 2 > "$E/volumes/v1/.r"; mv "$E/volumes/v1/.r" "$E/volumes/v1/request"
wait_for "grep -q 'volumes v1 size 12 state RECEIVED' '$KH/data/log/karaf.log'"
[[ $(cat "$E/volumes/v1/fullFile") == 'QUJDRA==RUZHSA==' ]]; grep -q '<VolumeNumber>2</VolumeNumber>' "$E/volumes/v1/volumes.xml"
ok "volumes: fullFile and volumes.xml written, NSI record RECEIVED"

# archiving: an old and yesterday's folder are zipped to st1 and st2, the old archive leaves st1
now=$(date +%Y%m%d-%H); old=20200101-10; yday=$(date -d yesterday +%Y%m%d)-10
mkdir -p "$E/archive/src/$now" "$E/archive/src/$old/sub" "$E/archive/src/$yday"
echo a > "$E/archive/src/$old/sub/a.txt"; echo y > "$E/archive/src/$yday/y.txt"
touch "$E/archive/run"
wait_for "[ -f '$E/archive/st2/$yday.zip' ] && grep -q archived '$KH/data/log/karaf.log'"
[[ -f $E/archive/st1/$yday.zip && ! -e $E/archive/st1/$old.zip && -f $E/archive/st2/$old.zip && -d $E/archive/src/$now && ! -e $E/archive/src/$old ]]
ok "archive: $(cd "$E/archive" && find st1 st2 src -mindepth 1 | sort | tr '\n' ' ')"

# htpasswd REST
wait_for "curl -sf '$B/cxf/atlasmap/htpasswd/checksum'"
[[ $(curl -s "$B/cxf/atlasmap/htpasswd/checksum") == $(curl -s "$B/cxf/atlasmap/htpasswd/" | md5sum | cut -d' ' -f1) ]]
ok "htpasswd: checksum $(curl -s "$B/cxf/atlasmap/htpasswd/checksum") matches the served file"
