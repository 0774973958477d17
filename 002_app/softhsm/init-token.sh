#!/bin/sh
# Makes a SoftHSM2 token for app.ssl.provider.Pkcs11SslContextProvider (the PKCS#11 device this machine lacks):
# in folder DIR (default 002_app/target/softhsm) it writes softhsm2.conf (tokens kept in DIR/tokens, not the
# system default), a token "security" with user PIN 1234, an RSA key "client" with a self-signed certificate
# (CN=client) made by keytool on the token, and pkcs11.cfg, the SunPKCS11 configuration that keyStorePath names.
# Use the token with: export SOFTHSM2_CONF=DIR/softhsm2.conf
set -e
dir=${1:-$(dirname "$0")/../target/softhsm}
rm -rf "$dir/tokens"
mkdir -p "$dir/tokens"
dir=$(cd "$dir" && pwd)
lib=/usr/lib/softhsm/libsofthsm2.so
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
slot=$(softhsm2-util --init-token --free --label security --pin 1234 --so-pin 5678 \
	| sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')
printf 'name = SoftHSM2\nlibrary = %s\nslot = %s\n' "$lib" "$slot" > "$dir/pkcs11.cfg"
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 3650 -dname CN=client,O=security \
	-ext KeyUsage=digitalSignature,keyEncipherment -keystore NONE -storetype PKCS11 \
	-addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" -storepass 1234
echo "token ready: SOFTHSM2_CONF=$dir/softhsm2.conf keyStorePath=$dir/pkcs11.cfg"
