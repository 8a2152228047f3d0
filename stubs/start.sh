#!/usr/bin/env bash
# Starts the stand-ins for the app's outside world (stubs/stub.py) on this machine's loopback, in
# the foreground. It first makes a certificate authority and a certificate for every name in
# stubs/hosts, the trust store that the app's JVM is given (target/stubs/truststore.p12), and the
# package the update server offers: the app's manifest and resources at versionCode $SOLLETOR_OFFER
# (3 unless set; the app is 2).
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
offer=${SOLLETOR_OFFER:-3}
aapt package -f --replace-version --version-code "$offer" --version-name "1.0.$offer" -M src/main/AndroidManifest.xml \
    -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F "$out/solletor-$offer.apk" >/dev/null
exec python3 stubs/stub.py --hosts stubs/hosts --certificate "$out/chain.pem" --key "$out/site.key" \
    --offer-version "$offer" --offer-name "1.0.$offer" --package "$out/solletor-$offer.apk"
