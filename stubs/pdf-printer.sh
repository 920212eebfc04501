#!/bin/bash
# Printer stand-in: a CUPS queue "PDF" (Debian's cups-pdf) that writes each printed page to a PDF in $HOME/PDF.
set -e
export DEBIAN_FRONTEND=noninteractive
if ! dpkg -s cups cups-bsd printer-driver-cups-pdf >/dev/null 2>&1
then
	apt-get update -q
	apt-get install -y -q cups cups-bsd printer-driver-cups-pdf
fi
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 30)
do
	lpstat -r >/dev/null 2>&1 && break
	sleep 1
done
lpadmin -p PDF -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd -E
lpadmin -d PDF
