#!/usr/bin/env bash
# Runs the web app in Tomcat 9 on a QBPMS home (Tomcat's CATALINA_BASE), the way the management console expects.
#   001_bpms/tomcat.sh start HOME [PORT]   builds the war, makes HOME from home-template/ if it is new,
#                                          deploys HOME/webapps/userweb.war and starts Tomcat (default port 8080)
#   001_bpms/tomcat.sh stop HOME           stops it
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
tomcat_version=$(sed -n 's:.*<tomcat.version>\(.*\)</tomcat.version>.*:\1:p' "$here/pom.xml")
catalina_home="$here/target/apache-tomcat-$tomcat_version"
cmd=${1:-}; home=${2:-}
[ -n "$cmd" ] && [ -n "$home" ] || { echo "usage: $0 start HOME [PORT] | stop HOME" >&2; exit 2; }
mkdir -p "$home"; home=$(cd "$home" && pwd)

case "$cmd" in
start)
  port=${3:-8080}
  (cd "$root" && mvn -B -q install -DskipTests)
  if [ ! -d "$catalina_home" ]; then
    (cd "$here" && mvn -B -q dependency:unpack -Dartifact="org.apache.tomcat:tomcat:$tomcat_version:zip" -DoutputDirectory=target)
    chmod +x "$catalina_home"/bin/*.sh
  fi
  if [ ! -f "$home/conf/server.xml" ]; then
    cp -r "$here/home-template/." "$home/"
    sed -i "s/@HTTP_PORT@/$port/; s/@SHUTDOWN_PORT@/$((port + 1))/" "$home/conf/server.xml"
    mkdir -p "$home/logs" "$home/temp" "$home/work" "$home/app" "$home/backup/h2"
  fi
  for f in web.xml logging.properties context.xml catalina.properties; do
    [ -f "$home/conf/$f" ] || cp "$catalina_home/conf/$f" "$home/conf/"
  done
  cp "$here/target/userweb.war" "$home/webapps/userweb.war"
  CATALINA_BASE="$home" CATALINA_HOME="$catalina_home" "$catalina_home/bin/catalina.sh" start
  port=$(sed -n 's:.*<Connector port="\([0-9]*\)" protocol="HTTP/1.1".*:\1:p' "$home/conf/server.xml")
  for i in $(seq 1 120); do
    if curl -sf "http://localhost:$port/userweb/Ping" | grep -q active; then
      echo "QBPMS is running: http://localhost:$port/userweb/ (admin@example.com / admin)"; exit 0
    fi
    sleep 2
  done
  echo "QBPMS did not answer in time; see $home/logs/catalina.out" >&2; exit 1
  ;;
stop)
  CATALINA_BASE="$home" CATALINA_HOME="$catalina_home" "$catalina_home/bin/catalina.sh" stop 30 -force
  ;;
*)
  echo "usage: $0 start HOME [PORT] | stop HOME" >&2; exit 2
  ;;
esac
