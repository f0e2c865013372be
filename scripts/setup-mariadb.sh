#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the
# database and user that src/main/resources/jdbc.properties names.
set -eu
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS basedb;
CREATE USER IF NOT EXISTS 'basedb'@'localhost' IDENTIFIED BY 'basedb';
GRANT ALL PRIVILEGES ON basedb.* TO 'basedb'@'localhost';
SQL
