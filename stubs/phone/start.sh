#!/bin/bash
# Stand-in for the phone: starts the app under Robolectric as a phone would (launcher activity first) and drives
# it with typed commands from SCRIPT, else from standard input. Settings point the app at the stand-in server
# on this machine. Usage (from anywhere): stubs/phone/start.sh [SCRIPT]
set -e
cd "$(dirname "$0")/../.."
{ mvn -q -o test-compile || mvn -q test-compile; } </dev/null >&2
if [ ! -s target/phone.cp ] || [ pom.xml -nt target/phone.cp ]; then
  { mvn -q -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/phone.cp ||
    mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/phone.cp; } </dev/null >&2
fi
DOH="http://127.0.0.1:8053/resolve?name="
# "127.0.0.1:5060" as the {b1,b2,...} signed decimal byte list that Utils.getByteArray reads
SMOUT="{$(printf '127.0.0.1:5060' | od -An -v -td1 | tr -s ' \n' ',' | sed 's/^,//;s/,$//')}"
# Robolectric's native graphics (for `png`) ships for x86_64 Linux only
GFX=-Drobolectric.graphicsMode=LEGACY; [ "$(uname -m)" = x86_64 ] && GFX=-Drobolectric.graphicsMode=NATIVE
exec java $GFX -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -Djavax.net.ssl.trustStore=target/stub-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dphone.pref.PREF_GDOMAIN="$DOH" -Dphone.pref.PREF_CFDOMAIN="$DOH" \
  -Dphone.pref.PREF_SESSION_LOG_IP=127.0.0.1:8053 -Dphone.pref.PREF_SM_FETCH_OUT="$SMOUT" \
  -cp "target/test-classes:target/classes:$(cat target/phone.cp)" com.prirara.zeo.phone.Phone "$@"
