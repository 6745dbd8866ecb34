#!/usr/bin/env bash
# STAND-IN setup for the Windows certificate store: makes, with keytool, the PKCS#12 file behind
# stubs/java/standin/WindowsStoreProvider.java, holding a key and its self-signed certificate.
# Running it again keeps the store that it made.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p work
[ -f work/windows-my.p12 ] && exit 0
keytool -genkeypair -alias firmante -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
  -dname "CN=Firmante Windows de Prueba, O=Agile, C=CL" \
  -storetype PKCS12 -keystore work/windows-my.p12 -storepass standin -keypass standin
