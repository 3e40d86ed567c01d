#!/usr/bin/env bash
# Builds the IPT device stand-in, stubs/iha/libiha.so, with gcc and the JDK's jni.h.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$here/libiha.so" "$here/iha_stub.c"
