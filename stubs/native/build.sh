#!/bin/sh
# Builds the stand-in native libraries into OUTDIR with the machine's gcc:
# OUTDIR/libhello-jniV5.so and OUTDIR/libjnizayanV5.so.
set -e
OUT=${1:?usage: build.sh OUTDIR}
DIR=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$OUT"
for lib in hello-jniV5 jnizayanV5; do
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$OUT/lib$lib.so" "$DIR/$lib.c"
done
