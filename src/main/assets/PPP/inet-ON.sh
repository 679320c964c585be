#!/system/bin/sh
# Dials the 3G modem on the serial node given (e.g. inet-ON.sh ttyUSB0): pppd takes its options
# from /etc/ppp/peers/conf-pppd, which dials with /etc/ppp/peers/conf-chat.
pppd /dev/$1 call conf-pppd
