#!/usr/bin/env bash
# Starts the app in the Robolectric host with what it needs from stubs/: coturn (STUN) and the
# replacement server. Without arguments the app starts from its launcher (login) screen; with a
# link, e.g. https://127.0.0.1/visit/CODE1, from that browser link. Commands come on standard
# input (see README); the screen is printed after each.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -DskipTests >&2
stubs/stun.sh
exec java $(cat target/host-args.txt) -Dapp.link="${1:-}" -Drobolectric.logging.enabled=false \
  -cp "target/test-classes:target/classes:target/test-libs/monitor.jar:$(cat target/host-classpath.txt)" \
  org.junit.runner.JUnitCore stubs.AppHost
