#!/usr/bin/env bash
# Starts the stand-in for the Studio relay (stubs/relay.py) on 127.0.0.1:443 as
# studio-relay.example, serving the boards in the JSON file DATA:  bash stubs/relay.sh DATA
# "bash stubs/relay.sh cert" only makes what the app's JVM is pointed at (pom.xml's surefire
# argLine): a throwaway certificate, its trust store, and a hosts file naming this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
R=target/relay
mkdir -p $R
if [ ! -f $R/trust.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=studio-relay.example \
    -addext subjectAltName=DNS:studio-relay.example -keyout $R/key.pem -out $R/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias relay -file $R/cert.pem -keystore $R/trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null
  echo "127.0.0.1 studio-relay.example localhost" > $R/hosts
fi
[ "$1" = cert ] && exit 0
exec python3 stubs/relay.py "$1" $R/cert.pem $R/key.pem
