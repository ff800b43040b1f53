#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-resources): what points the code's fixed hosts at this machine.
#  - target/stand-ins/hosts: relay.example, portal.example and mail.example at <ip> (a loopback address),
#    for -Djdk.net.hosts.file
#  - target/stand-ins/server.p12: the stand-ins' TLS key and certificate for those names
#  - target/stand-ins/truststore.p12: that certificate alone, for -Djavax.net.ssl.trustStore
# usage: stand-ins.sh <target dir> <ip>
set -eu
D=$1/stand-ins; IP=$2
mkdir -p "$D"
printf '%s relay.example portal.example mail.example\n127.0.0.1 localhost\n' "$IP" > "$D/hosts"
[ -f "$D/truststore.p12" ] && exit 0
rm -f "$D/server.p12" "$D/standin.crt"
keytool -genkeypair -keystore "$D/server.p12" -storetype PKCS12 -storepass standin -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=relay.example" \
  -ext "SAN=dns:relay.example,dns:portal.example,dns:mail.example" 2>/dev/null
keytool -exportcert -keystore "$D/server.p12" -storepass standin -alias standin -file "$D/standin.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$D/truststore.p12" -storetype PKCS12 -storepass standin \
  -alias standin -file "$D/standin.crt" 2>/dev/null
