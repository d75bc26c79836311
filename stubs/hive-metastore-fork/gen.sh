#!/usr/bin/env bash
# Regenerates src/main/java from src/main/thrift with the Thrift compiler 0.17 (Debian: thrift-compiler).
set -euo pipefail
cd "$(dirname "$0")"
rm -rf src/main/java/org && mkdir -p src/main/java
for f in src/main/thrift/*.thrift; do
  thrift -out src/main/java --gen java:generated_annotations=suppress "$f"
done
for j in $(find src/main/java/org -name '*.java'); do
  sed -i "1i // Stand-in for the metastore fork's Thrift API, generated from src/main/thrift by gen.sh." "$j"
done
