#!/bin/sh
# Placeholder for the phone's ROM optimize script, which ROMOptimize runs as root at boot.
# It does nothing here.
exit 0
