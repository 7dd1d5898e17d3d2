#!/bin/bash
# Installs what the build, the tests and the start need on a Debian machine: the JDK, Maven
# and gcc (for the native stand-in library) where they are missing, and the OS command
# stand-ins of stubs/bin/, each copied to its path (stubs/bin/usr/sbin/x -> /usr/sbin/x)
# where it differs from what is there (Debian has no commands of these names). Run as root.
set -e
cd "$(dirname "$0")"
need=""
command -v javac >/dev/null || need="$need openjdk-17-jdk-headless"
command -v mvn >/dev/null || need="$need maven"
command -v gcc >/dev/null || need="$need gcc"
# the print system of the printer jobs, started by stubs/cups.sh
dpkg -s cups cups-client cups-bsd >/dev/null 2>&1 || need="$need cups cups-client cups-bsd"
command -v ip >/dev/null || need="$need iproute2" # for stubs/netinfo
command -v unzip >/dev/null || need="$need unzip"    # the smpatch stand-in
command -v pgrep >/dev/null || need="$need procps"    # pgrep, pkill for stubs/cups.sh
if [ -n "$need" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi
# the crontab directory the scheduled jobs list (Debian makes it only with the cron package)
mkdir -p /var/spool/cron/crontabs
[ -d bin ] || exit 0
find bin -type f | while read -r f; do
    target="/${f#bin/}"
    if ! cmp -s "$f" "$target"; then
        mkdir -p "$(dirname "$target")"
        install -m 755 "$f" "$target"
    fi
done
