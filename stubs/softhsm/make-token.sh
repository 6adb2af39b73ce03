#!/usr/bin/env bash
# Stand-in for a PKCS#11 token (smart card) holding the user's key: a SoftHSM2 token with the key and certificate chain of
# stubs/pki/signer.p12 (alias "signer"). Token label TESTE, user PIN 123456, SO PIN 12345678; PKCS#11 driver
# /usr/lib/softhsm/libsofthsm2.so (Debian's softhsm2). Idempotent.
#
# Usage: stubs/softhsm/make-token.sh [folder]      (default folder: stubs/softhsm/target)
# Prints the path of the folder's softhsm2.conf: give it to the JVM that uses the token as the environment variable
# SOFTHSM2_CONF (e.g. SOFTHSM2_CONF=$(stubs/softhsm/make-token.sh) java ...).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$here/target}
mkdir -p "$dir/tokens"
dir=$(cd "$dir" && pwd)
export SOFTHSM2_CONF="$dir/softhsm2.conf"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n' "$dir" >"$SOFTHSM2_CONF"
if ! softhsm2-util --show-slots 2>/dev/null | grep -q 'Label: *TESTE '; then
    softhsm2-util --init-token --free --label TESTE --pin 123456 --so-pin 12345678 >/dev/null
    printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' >"$dir/pkcs11.cfg"
    out=$(keytool -importkeystore -noprompt -srckeystore "$here/../pki/signer.p12" -srcstoretype PKCS12 -srcstorepass 123456 \
        -destkeystore NONE -deststoretype PKCS11 -deststorepass 123456 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" 2>&1) \
        || { echo "$out" >&2; exit 1; }
fi
echo "$SOFTHSM2_CONF"
