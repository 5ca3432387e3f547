#!/usr/bin/env bash
# Installs and starts Azurite, builds and runs all the tests, then stops Azurite.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
node_modules/.bin/azurite-blob --silent --inMemoryPersistence &
AZURITE=$!
# Azurite ignores SIGTERM and SIGINT, so it is killed.
trap 'kill -9 $AZURITE' EXIT
for i in $(seq 60); do
	(echo > /dev/tcp/127.0.0.1/10000) 2>/dev/null && break
	sleep 1
done
mvn -q test
