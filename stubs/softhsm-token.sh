#!/usr/bin/env bash
# Stand-in for a smart card's contents: makes a SoftHSM2 token (Debian's softhsm2, a real software
# PKCS#11 token) that holds an RSA key and its self-signed certificate, generated on the token by
# the JDK's keytool over SunPKCS11. Safe to run again: what is already there is left as it is.
# Driver: /usr/lib/softhsm/libsofthsm2.so, token label dss-agent-test, user PIN 987654.
set -eu
LIB=/usr/lib/softhsm/libsofthsm2.so
LABEL=dss-agent-test
PIN=987654
if ! softhsm2-util --show-slots | grep -q "Label: *$LABEL *\$"; then
  softhsm2-util --init-token --free --label "$LABEL" --so-pin 12345678 --pin "$PIN"
fi
slot=$(softhsm2-util --show-slots | awk -v l="$LABEL" '/^Slot /{s=$2} $1=="Label:" && $2==l {print s}')
cfg=$(mktemp)
printf 'name = SoftHSM\nlibrary = %s\nslot = %s\n' "$LIB" "$slot" > "$cfg"
p11=(-keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$cfg" -storepass "$PIN")
if ! keytool -list "${p11[@]}" | grep -q '^test-signer,'; then
  keytool -genkeypair "${p11[@]}" -alias test-signer -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
    -validity 3650 -dname "CN=SoftHSM Test Signer, O=DSS Agent Test, C=TR"
fi
rm -f "$cfg"
