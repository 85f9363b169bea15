# Read by catalina.sh: the web app's home is this CATALINA_BASE; the old libraries reflect into the JDK.
CATALINA_OPTS="$CATALINA_OPTS -Dqbpms.home=$CATALINA_BASE -Dfile.encoding=UTF-8 -Djava.awt.headless=true \
 --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
 --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED \
 --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED \
 --add-opens java.base/java.math=ALL-UNNAMED --add-opens java.sql/java.sql=ALL-UNNAMED \
 --add-opens java.desktop/java.beans=ALL-UNNAMED \
 --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED"
CATALINA_PID="$CATALINA_BASE/tomcat.pid"
