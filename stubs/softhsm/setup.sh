#!/usr/bin/env bash
# Stand-in for a smartcard/token: SoftHSM2 (Debian's softhsm2 package), a real PKCS#11 module.
# This script initialises a token (label TorteRel, user PIN 1234) in the token folder of the config
# that SOFTHSM2_CONF names (created here when missing), and links SoftHSM's module to
# /usr/local/lib/opensc-pkcs11.so, the "manual" OpenSC path that PKCS11CertificateProvider looks at
# on Linux. Run as root, after `apt-get install softhsm2`; the host and the tests must then run
# with the SOFTHSM2_CONF that it prints.
set -e
conf=${SOFTHSM2_CONF:-/var/lib/torterel-softhsm/softhsm2.conf}
dir=$(dirname "$conf")
mkdir -p "$dir/tokens"
[ -f "$conf" ] || printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$conf"
export SOFTHSM2_CONF=$conf
softhsm2-util --show-slots | grep -q 'Label:.*TorteRel ' \
    || softhsm2-util --init-token --free --label TorteRel --so-pin 12345678 --pin 1234
mkdir -p /usr/local/lib
ln -sf /usr/lib/softhsm/libsofthsm2.so /usr/local/lib/opensc-pkcs11.so
echo "export SOFTHSM2_CONF=$conf"
