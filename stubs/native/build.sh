#!/bin/sh
# Builds the native stand-ins (see xstreamengine.c, copyminder.c) into lib/ of the given folder
# (default: the project folder): lib/belteza/libXStreamEngine.dylib, the path XStreamEngineBridge
# loads on non-Windows systems (an ELF shared object despite its name), and lib/libds64.so, found by
# System.loadLibrary("ds64") with -Djava.library.path=lib.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../..}/lib
[ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out/belteza"
gcc -shared -fPIC -O2 -o "$out/belteza/libXStreamEngine.dylib" "$here/xstreamengine.c"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$out/libds64.so" "$here/copyminder.c"
