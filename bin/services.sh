#!/usr/bin/env bash
# 安装并启动测试与运行所需的服务(Debian 的 MariaDB 与 Redis，127.0.0.1)，
# 创建 WEB-INF/database.xml 中的库与用户，并导入 db/schema.sql；
# 另装 assetsCompress=1 所用的 Node 压缩工具与 Windows cmd 的替身 stubs/cmd
set -eu
cd "$(dirname "$0")/.."
if ! command -v mysqld >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --daemonize yes >/dev/null
  for i in $(seq 1 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi
if ! command -v npm >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nodejs npm >/dev/null
fi
command -v uglifyjs >/dev/null && command -v uglifycss >/dev/null || npm install -g --silent uglify-js@3 uglifycss@0.0.29
install -m 755 stubs/cmd /usr/local/bin/cmd
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS yyweb DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS 'yyweb'@'127.0.0.1' IDENTIFIED BY 'yyweb';
CREATE USER IF NOT EXISTS 'yyweb'@'localhost' IDENTIFIED BY 'yyweb';
GRANT ALL ON yyweb.* TO 'yyweb'@'127.0.0.1';
GRANT ALL ON yyweb.* TO 'yyweb'@'localhost';
SQL
mysql -uroot yyweb < db/schema.sql
echo "services: mariadb and redis on 127.0.0.1 are up, node tools and cmd installed"
