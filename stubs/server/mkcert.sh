#!/bin/sh
# Stand-in helper: makes the stand-in server's self-signed TLS cert (OUTDIR/stub-tls.pem, cert and key)
# and a PKCS12 trust store holding it for the JVMs (OUTDIR/stub-trust.p12, password changeit).
set -e
out=${1:-target}
pem="$out/stub-tls.pem"
p12="$out/stub-trust.p12"
[ -f "$pem" ] && [ -f "$p12" ] && exit 0
mkdir -p "$out"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" -keyout "$tmp/key.pem" -out "$tmp/cert.pem" 2>/dev/null
cat "$tmp/cert.pem" "$tmp/key.pem" > "$pem"
rm -f "$p12"
kt=keytool
command -v keytool >/dev/null || kt="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}/bin/keytool"
"$kt" -importcert -noprompt -alias stub-server -file "$tmp/cert.pem" \
    -keystore "$p12" -storetype PKCS12 -storepass changeit
