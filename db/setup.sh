#!/usr/bin/env bash
# Starts PostgreSQL 15, the stand-in for the DB2 server (installs Debian's postgresql
# only when it is missing), creates login role and database hip, and loads db/hip.sql.
# It may run again.
set -e
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update
	apt-get install -y postgresql
fi
pg_lsclusters -h | grep -q online || pg_ctlcluster 15 main start
as_postgres() { su postgres -c "psql -tAc \"$1\""; }
[ -n "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'hip'")" ] || as_postgres "CREATE ROLE hip LOGIN PASSWORD 'hip'"
[ -n "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = 'hip'")" ] || as_postgres "CREATE DATABASE hip OWNER hip"
PGPASSWORD=hip PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -U hip -d hip -v ON_ERROR_STOP=1 -f hip.sql
