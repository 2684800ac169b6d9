#!/usr/bin/env bash
# Signs every module jar of the built home with a key made for this build only:
# <jar>.asc beside each jar, the public key in cfg/lrasp-sign.pub.asc. No private key is kept.
set -e
home="$1"
export GNUPGHOME="$(mktemp -d)"
trap 'rm -rf "$GNUPGHOME"' EXIT
gpg --batch --quiet --passphrase '' --quick-gen-key "lrasp build <build@localhost>" rsa2048 sign never
gpg --batch --quiet --armor --export > "$home/cfg/lrasp-sign.pub.asc"
for jar in "$home"/module/*.jar "$home"/lrasp-module/*.jar "$home"/optional-module/*.jar; do
    [ -f "$jar" ] || continue
    gpg --batch --quiet --yes --armor --detach-sign -o "$jar.asc" "$jar"
done
