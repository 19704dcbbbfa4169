#!/usr/bin/env bash
# Starts the stand-in servers (StandInServers.java) on 127.0.0.1:443 in the background, making
# their self-signed certificate and the trust store that the tests' JVM takes, and waits until
# they listen. Port 443 needs root. Optional argument: the latest version that the version
# server answers (default 3.7).
set -euo pipefail
cd "$(dirname "$0")"
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    echo "Stand-in servers already listening"
    exit 0
fi
if [ ! -f certs/truststore.p12 ]; then
    mkdir -p certs
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
        -ext SAN=dns:mx.company-net.example,dns:www.company.example,dns:www.updates.example \
        -keystore certs/server.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias stand-in -keystore certs/server.p12 -storepass changeit -file certs/server.cer
    keytool -importcert -noprompt -alias stand-in -file certs/server.cer \
        -keystore certs/truststore.p12 -storetype PKCS12 -storepass changeit
fi
nohup java StandInServers.java certs/server.p12 changeit "${1:-3.7}" > certs/server.log 2>&1 &
for _ in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
    sleep 1
done
echo "Stand-in servers did not start" >&2
cat certs/server.log >&2
exit 1
