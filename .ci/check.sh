#!/usr/bin/env bash
# Developers' compile check: one build at a time in this work tree; prints the compiler's errors.
cd "$(dirname "$0")/.." && flock /tmp/mvn.lock mvn -o -B -q compile 2>&1 | grep -E "^\[ERROR\] /|^e: |error:" | grep -v "warning:" | sed 's|file://||; s|/work/main/||'
