#!/bin/bash
# Starts the stand-in API server (stubs/vendor_api.py), then runs the app in Robolectric from its
# launcher against it, carrying out the steps given as the first argument (see AppRunner) and
# printing each screen. PORT picks the stand-in's port (default 8080).
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8080}
python3 stubs/vendor_api.py "$port" &
trap 'kill $!' EXIT
sleep 1
mvn -q test -Dtest=AppRunner -Dmnm.base_url="http://127.0.0.1:$port/mnm/index.php/" -Dapp.steps="${1:-}"
