#!/usr/bin/env bash
# Has PostgreSQL ready for the engine's storage: starts the local server and creates the user and
# the database named in deployment/engine.properties (approval / approval) when they are missing.
set -e
service postgresql start
for attempt in $(seq 30); do
  runuser -u postgres -- pg_isready -q && break
  sleep 1
done
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ -z "$(echo "SELECT 1 FROM pg_roles WHERE rolname = :'name'" | as_postgres -v name=approval)" ]; then
  echo "CREATE USER approval PASSWORD :'password'" | as_postgres -v password=approval
fi
if [ -z "$(echo "SELECT 1 FROM pg_database WHERE datname = :'name'" | as_postgres -v name=approval)" ]; then
  runuser -u postgres -- createdb -O approval approval
fi
