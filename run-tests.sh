#!/usr/bin/env bash
# Installs and starts what the tests need (Debian's softhsm2, pcscd, vsmartcard-vpcd and xvfb, then
# the stand-ins in stubs/), builds the agent and runs all its tests under Xvfb. Run as root.
set -eu
cd "$(dirname "$0")"
packages="softhsm2 pcscd vsmartcard-vpcd xvfb xauth"
if ! dpkg -s $packages >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y $packages
fi
bash stubs/start-stand-ins.sh
xvfb-run -a mvn -B -ntp test
