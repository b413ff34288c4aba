#!/usr/bin/env bash
# Installs what the build needs from Debian (aapt, the framework resources, chrony) when it is missing,
# and starts chrony as a time server on 127.0.0.1:123 when none answers there: TimeHelper asks the
# server named by -Dcaseopener.ntp.host, which the tests and the start command set to 127.0.0.1.
set -eu
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v chronyd >/dev/null || need+=(chrony)
command -v mvn >/dev/null || need+=(maven)
command -v ss >/dev/null || need+=(iproute2)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
if ! ss -lun 2>/dev/null | grep -q "127.0.0.1:123 "; then
  dir=$(mktemp -d /tmp/chrony.XXXX)
  cat > "$dir/chrony.conf" <<CONF
local stratum 8
allow 127.0.0.1
bindaddress 127.0.0.1
port 123
cmdport 0
pidfile $dir/chronyd.pid
driftfile $dir/drift
CONF
  chronyd -x -f "$dir/chrony.conf"
fi
