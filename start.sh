#!/usr/bin/env bash
# The start: brings the profile server up unless it is (the UnboundID in-memory directory server,
# loaded from stubs/profile-server.ldif, on the port and with the bind DN of the settings; it stays
# up for later logins), then logs a user in through the example that does the portal's part.
# Usage: ./start.sh <module class> [--name=value ...] [token ...] [-- token ...]...
set -e
cd "$(dirname "$0")"
setting() { sed -n "s/^securecontrol\.integration\.portal\.$1=//p" src/main/resources/securecontrol.properties; }
up() { (exec 3<>"/dev/tcp/localhost/$(setting profileport)") 2>/dev/null; }

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
if ! up; then
	nohup java -cp "$classpath" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
		--port "$(setting profileport)" --baseDN "$(setting rootdn)" --ldifFile stubs/profile-server.ldif \
		--additionalBindDN "$(setting dirsvruser)" --additionalBindPassword "$(setting dirsvrpasswd)" \
		> target/profile-server.log 2>&1 &
	for i in $(seq 30); do up && break; sleep 1; done
fi
exec java -cp "$classpath" com.iplanet.portalserver.auth.server.LoginExample "$@"
