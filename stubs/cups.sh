#!/bin/bash
# Stand-in for the Solaris print service (LP): starts CUPS, installed by stubs/install.sh, and
# sets up what the printer jobs need for a try and the tests: the queue "office", accepting
# jobs, and the queue "archive", rejecting them, both on file devices and disabled, so that
# their jobs stay queued, and three jobs queued on them when they hold none. Also makes the
# directory of the file that Solaris_QueueForPrintService writes. Run as root; a second run
# changes nothing.
set -e
mkdir -p /usr/sadm/mof
if ! grep -q '^FileDevice Yes' /etc/cups/cups-files.conf; then
    # file devices are read at start: a cupsd that runs already is restarted
    sed -i 's/^#*FileDevice .*/FileDevice Yes/' /etc/cups/cups-files.conf
    pkill -x cupsd && while pgrep -x cupsd >/dev/null; do sleep 0.2; done
fi
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 50); do
    lpstat -r 2>/dev/null | grep -q "is running" && break
    sleep 0.2
done
lpadmin -p office -v file:///dev/null -D "Office printer"
lpadmin -p archive -v file:///dev/null -D "Archive printer"
cupsdisable office archive
cupsaccept office archive
if [ -z "$(lpstat -o office; lpstat -o archive)" ]; then
    lp -d office -t letter /etc/hostname >/dev/null
    lp -d office -t report /etc/os-release >/dev/null
    lp -d archive -t minutes /etc/hosts >/dev/null
fi
cupsreject archive
