#!/usr/bin/env bash
# Installs what the build and the app's host need from Debian's packages: aapt and the framework
# resources it links against, openssl for the stubs' certificate, and iputils-ping, which stands in
# for the phone's /system/bin/ping.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -e /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v openssl >/dev/null || need+=(openssl)
command -v unzip >/dev/null || need+=(unzip)
[ -x /usr/bin/ping ] || need+=(iputils-ping)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
if [ ! -e /system/bin/ping ]; then
    mkdir -p /system/bin
    ln -s /usr/bin/ping /system/bin/ping
fi
