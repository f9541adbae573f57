#!/usr/bin/env bash
# Starts the program: the backend stand-in, then LoginActivity under Robolectric (StartApp),
# which leaves target/screen.png and prints the texts on the screen.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/hosts.sh
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
