#!/usr/bin/env bash
# Starts Debian's coturn as the STUN server on 127.0.0.1:3478, unless it already runs.
if ! pgrep -x turnserver >/dev/null; then
  turnserver --stun-only -n -L 127.0.0.1 --listening-port 3478 --no-cli --log-file stdout >/dev/null 2>&1 &
  sleep 1
fi
