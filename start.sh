#!/usr/bin/env bash
# Starts the game in its applet host: serves the codebase folder (target/web, built by the
# README's build command) over HTTP on localhost at the port its JNLP file names, runs javaws on
# that JNLP file, and stops the server when javaws ends.
set -eu
cd "$(dirname "$0")/target/web"
port=$(sed -n 's|.*codebase="http://localhost:\([0-9]*\)/".*|\1|p' arain.jnlp)
python3 -m http.server "$port" --bind localhost >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
until (: </dev/tcp/localhost/"$port") 2>/dev/null; do sleep 0.2; done
javaws -Xnofork "http://localhost:$port/arain.jnlp"
