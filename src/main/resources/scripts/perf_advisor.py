#!/usr/bin/env python3
"""Perf advisor's node script: finds unused indexes and hash-sharded indexes on date or time
columns in this node's databases and prints them as one JSON document.

It queries each database through the psql-compatible client on PATH (ysqlsh on a YugabyteDB
node, else psql), never prompting for a password: libpq's own sources give it (PGPASSWORD,
PGPASSFILE or ~/.pgpass).
"""
import argparse
import json
import os
import shutil
import subprocess
import sys
import tempfile
from datetime import datetime, timezone

ITEM = """json_build_object('recommendation_data', json_build_object(
    'database_name', current_database(), 'schema_name', {}, 'table_name', {}, 'index_name', {}))"""

QUERIES = {
    # Indexes that this node has never scanned
    "UNUSED_INDEX": "SELECT coalesce(json_agg(" + ITEM.format("schemaname", "relname", "indexrelname")
                    + "), '[]') FROM pg_stat_user_indexes WHERE idx_scan = 0",
    # Indexes whose leading key column is hash-sharded and of a date or time type:
    # USING hash in PostgreSQL, (col HASH) in YugabyteDB, whose index option 4 marks it
    "RANGE_SHARDING": "SELECT coalesce(json_agg(" + ITEM.format("n.nspname", "t.relname", "c.relname")
                      + """), '[]')
        FROM pg_index i
        JOIN pg_class c ON c.oid = i.indexrelid
        JOIN pg_class t ON t.oid = i.indrelid
        JOIN pg_namespace n ON n.oid = c.relnamespace
        JOIN pg_am am ON am.oid = c.relam
        JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = i.indkey[0]
        WHERE (am.amname = 'hash' OR i.indoption[0] & 4 = 4)
          AND a.atttypid IN ('timestamp'::regtype, 'timestamptz'::regtype, 'date'::regtype,
                             'time'::regtype)
          AND n.nspname NOT IN ('pg_catalog', 'information_schema')""",
}


def query(args, database, sql):
    env = dict(os.environ, PGHOST=args.database_host, PGPORT=args.database_port,
               PGUSER=args.database_user, PGDATABASE=database)
    if args.enable_tls_client:
        env["PGSSLMODE"] = "require"
    client = shutil.which("ysqlsh") or "psql"
    with tempfile.TemporaryFile(dir=args.temp_dir) as output:
        result = subprocess.run([client, "-X", "-w", "-q", "-A", "-t", "-v", "ON_ERROR_STOP=1",
                                 "-c", sql], env=env, stdout=output)
        if result.returncode != 0:
            sys.exit(f"{client} failed on database {database} with exit code {result.returncode}")
        output.seek(0)
        return json.loads(output.read())


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--database_user", required=True)
    parser.add_argument("--database_host", required=True)
    parser.add_argument("--database_port", required=True)
    parser.add_argument("--database_list", required=True, help="space-separated database names")
    parser.add_argument("--recommendation_types", required=True,
                        help="space-separated recommendation types")
    # With YSQL auth the password comes from libpq's sources, as without it: never a prompt
    parser.add_argument("--enable_ysql_auth", action="store_true")
    parser.add_argument("--enable_tls_client", action="store_true", help="connect with sslmode=require")
    parser.add_argument("--temp_dir", help="folder for the client's output")
    args = parser.parse_args()

    data = []
    for recommendation_type in args.recommendation_types.split():
        items = []
        for database in args.database_list.split():
            items.extend(query(args, database, QUERIES[recommendation_type]))
        data.append({"type": recommendation_type, "data": items})
    print(json.dumps({"timestamp": datetime.now(timezone.utc).isoformat(), "data": data}))


if __name__ == "__main__":
    main()
