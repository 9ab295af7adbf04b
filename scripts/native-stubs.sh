#!/usr/bin/env bash
# Build step run by Maven (generate-sources): compiles the JNI stand-ins under stubs/native/*.c with the
# machine's gcc into target/native/lib<name>.so (found through java.library.path).
set -euo pipefail
T=$(realpath -m "$1")
P=$(cd "$(dirname "$0")/.." && pwd)
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
shopt -s nullglob
for c in "$P"/stubs/native/*.c; do
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$c" -o "$T/native/lib$name.so"
done
