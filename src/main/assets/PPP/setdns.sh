#!/system/bin/sh
# Sets the name servers that Android uses over the ppp link.
setprop net.dns1 8.8.8.8
setprop net.dns2 8.8.4.4
