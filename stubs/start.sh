#!/usr/bin/env bash
# Starts the stand-ins for the app's outside world (stubs/stub.py) on this machine's loopback, in
# the foreground. It first makes a certificate authority and a certificate for every name in
# stubs/hosts, and the trust store that the app's JVM is given (target/stubs/truststore.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
names=$(sed 's/#.*//' stubs/hosts | awk '{ for (i = 2; i <= NF; i++) print $i }' | sort -u)
san=$(printf 'DNS:%s,' $names)
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj "/CN=Stub Root CA" \
    -keyout "$out/ca.key" -out "$out/ca.pem" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=stub sites" -keyout "$out/site.key" -out "$out/site.csr" 2>/dev/null
openssl x509 -req -in "$out/site.csr" -CA "$out/ca.pem" -CAkey "$out/ca.key" -CAcreateserial -days 7 \
    -extfile <(printf 'subjectAltName=%s\n' "${san%,}") -out "$out/site.pem" 2>/dev/null
cat "$out/site.pem" "$out/ca.pem" > "$out/chain.pem"
rm -f "$out/truststore.p12"
keytool -importcert -noprompt -alias stub-root -file "$out/ca.pem" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
exec python3 stubs/stub.py --hosts stubs/hosts --certificate "$out/chain.pem" --key "$out/site.key"
