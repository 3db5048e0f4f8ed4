#!/bin/bash
# Installs (where missing) and starts CUPS with a cups-pdf printer "PDF" as the default printer.
# Each printed job becomes a PDF file in $HOME/PDF of the user who printed it.
set -e
missing=""
for p in cups cups-bsd printer-driver-cups-pdf; do
	dpkg -s $p >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 30); do lpstat -r >/dev/null 2>&1 && break; sleep 1; done
lpadmin -p PDF -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd -E
lpadmin -d PDF
