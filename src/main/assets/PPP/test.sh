#!/system/bin/sh
# Switches the 3G stick from its storage mode to its modem mode: test.sh <vendor>_<product> in hex
# (e.g. 12d1_1446), then gives the modem time to show its ttyUSB nodes.
vendor=${1%_*}
product=${1#*_}
usb_modeswitch -v 0x$vendor -p 0x$product -J
sleep 5
