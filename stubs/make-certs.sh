#!/bin/sh
# Regenerates the stand-in's key pair (standin.p12) and the clients' trust store (truststore.p12).
set -e
cd "$(dirname "$0")"
rm -f standin.p12 standin.crt truststore.p12
SAN="dns:api.openai.com,dns:api.deepseek.com,dns:api.anthropic.com,dns:api.polar.sh,dns:localhost,ip:127.0.0.1"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -startdate -1d \
  -dname "CN=api.openai.com" -ext "SAN=$SAN" \
  -keystore standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore standin.p12 -storepass changeit -rfc -file standin.crt
keytool -importcert -noprompt -alias standin -file standin.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
rm -f standin.crt
