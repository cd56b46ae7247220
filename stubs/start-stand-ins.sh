#!/usr/bin/env bash
# Starts the stand-ins for the smart card's hosts, before any JVM that checks the card starts
# (javax.smartcardio picks its terminal factory once): the SoftHSM2 token (softhsm-token.sh),
# pcscd with vsmartcard-vpcd's virtual reader, and the stand-in card (VirtualCard.java) in that
# reader. Safe to run again; needs root for pcscd and SoftHSM2's token folder.
set -eu
cd "$(dirname "$0")"
bash softhsm-token.sh
pgrep -x pcscd >/dev/null || pcscd
mkdir -p ../logs
pgrep -f VirtualCard.java >/dev/null && exit 0 # already in the reader, from an earlier run
setsid java VirtualCard.java > ../logs/virtual-card.log 2>&1 < /dev/null &
for i in $(seq 60); do
  if grep -q Connected ../logs/virtual-card.log; then
    sleep 1 # pcscd polls the reader to see the card
    exit 0
  fi
  sleep 0.5
done
echo "The stand-in card did not reach vpcd: see logs/virtual-card.log" >&2
exit 1
