#!/usr/bin/env bash
# STAND-IN setup for the eToken and its PKCS#11 driver: SoftHSM2 (Debian package softhsm2) is
# linked at the driver path that KeyStoreUtils.eTokenDriverMac names, a token "eToken" is
# initialised with the user PIN 1234, and keytool makes a key and its self-signed certificate on
# it through SunPKCS11. Running it again keeps the token and key that it made.
set -euo pipefail
LIB=/usr/lib/softhsm/libsofthsm2.so
DRIVER=/usr/local/lib/libeTPkcs11.dylib
PIN=1234
if [ ! -f "$LIB" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq softhsm2 >/dev/null
fi
mkdir -p "$(dirname "$DRIVER")"
ln -sf "$LIB" "$DRIVER"
if ! softhsm2-util --show-slots | grep -q "Label: *eToken"; then
  softhsm2-util --init-token --free --label eToken --pin "$PIN" --so-pin 87654321
fi
CFG=$(mktemp)
trap 'rm -f "$CFG"' EXIT
printf 'name = eToken\nlibrary = %s\n' "$DRIVER" > "$CFG"
KEYTOOL=(keytool -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$CFG" -storepass "$PIN")
if ! "${KEYTOOL[@]}" -list | grep -q "^firmante,"; then
  "${KEYTOOL[@]}" -genkeypair -alias firmante -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=Firmante eToken de Prueba, O=Agile, C=CL"
fi
