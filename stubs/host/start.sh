#!/bin/bash
# The start: builds the app and its native libraries, makes the server stand-in's certificate,
# then runs the host launcher (stubs/host/Launcher.java). Options are passed on to the launcher.
# SERVER_ADDRESS and HOSTS_FILE may move the server stand-in to another loopback address.
set -e
cd "$(dirname "$0")/../.."
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test >&2
# the device's logcat (stubs/host/bin/logcat) prints the app's log, which HostRun keeps in HOST_LOGCAT
export PATH="$PWD/stubs/host/bin:$PATH" HOST_LOGCAT="${TMPDIR:-/tmp}/bravera-logcat-$$.txt"
exec java --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=${HOSTS_FILE:-stubs/server/hosts} -Dserver.address=${SERVER_ADDRESS:-127.0.0.1} \
  -Djavax.net.ssl.trustStore=target/server/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dserver.keystore=target/server/server.p12 \
  -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" host.Launcher "$@"
