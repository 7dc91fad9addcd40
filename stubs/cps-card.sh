#!/usr/bin/env bash
# Stand-in for the CPS card in its reader: a SoftHSM2 token holding a CPS card's key pairs and certificates.
set -eu
dir=$(cd "$(dirname "$0")/.." && pwd)/target/cps-card
export SOFTHSM2_CONF=$dir/softhsm2.conf CPS_PKCS11_LIBRARY=/usr/lib/softhsm/libsofthsm2.so
key_pair() {
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout key.pem -out $2.der -outform DER 2>/dev/null \
    -subj "/C=FR/O=Cabinet Martin/OU=499700001/title=10/SN=MARTIN/GN=Jean/serialNumber=810001234567/CN=Jean MARTIN"
  softhsm2-util --import key.pem --token CPS --pin 1234 --id $1 --label "$3" && rm key.pem
  pkcs11-tool --module $CPS_PKCS11_LIBRARY -l -p 1234 -w $2.der -y cert -d $1 -a "$3"
} >/dev/null
if [ ! -f "$dir/ready" ]; then
  rm -rf "$dir" && mkdir -p "$dir/tokens" && cd "$dir"
  echo "directories.tokendir = $dir/tokens" > "$SOFTHSM2_CONF"
  softhsm2-util --init-token --free --label CPS --so-pin 12345678 --pin 1234 >/dev/null
  key_pair 01 authentication "Certificat d'Authentification CPS"
  key_pair 02 signature "Certificat de Signature CPS"
  touch ready && cd - >/dev/null
fi
exec "$@"
