#!/usr/bin/env bash
# Installs the Debian packages the build needs (aapt, framework-res.apk, Sonic, unzip) when missing.
set -e
missing=""
[ -x /usr/bin/aapt ] || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
[ -f /usr/share/java/sonic.jar ] || missing="$missing libsonic-java"
[ -x /usr/bin/unzip ] || missing="$missing unzip"
if [ -n "$missing" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi
