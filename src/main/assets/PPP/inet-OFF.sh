#!/system/bin/sh
# Hangs up the 3G link: pppd hangs up the modem and ends on SIGTERM.
killall pppd
