#!/bin/sh
# Makes the stand-in EvdeNor server's self-signed certificate for 127.0.0.1 (once per build dir).
# The test JVM trusts it through javax.net.ssl.trustStore (see pom.xml).
set -eu
K=target/stub-server.jks
[ -f $K ] || keytool -genkeypair -alias evdenor -keyalg RSA -keysize 2048 -validity 3650 -keystore $K \
  -storepass changeit -keypass changeit -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 >/dev/null 2>&1
