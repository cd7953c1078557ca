#!/bin/sh
# Builds the stand-in for the process-display runtime's native libraries into the layout
# IPcLoadLibrary loads from: $PROCSEE_DIR/lib/java/$ARCH/ProcSeeAPIJavaUtils.so and
# ProcSeeAPIJavaNative.so. Needs gcc and a JDK.
# usage: build.sh <PROCSEE_DIR> [ARCH]   (ARCH defaults to linux; run the program with the same
#        PROCSEE_DIR and ARCH in its environment)
set -e
DIR=${1:?usage: build.sh PROCSEE_DIR [ARCH]}
ARCH=${2:-linux}
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
OUT="$DIR/lib/java/$ARCH"
mkdir -p "$OUT"
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/ProcSeeAPIJavaNative.so" ProcSeeAPIJavaNative.c
# The utility library is loaded first; the stand-in has nothing to put in it.
gcc -shared -fPIC -o "$OUT/ProcSeeAPIJavaUtils.so" -x c /dev/null
echo "$OUT"
