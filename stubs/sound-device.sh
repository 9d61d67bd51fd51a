#!/usr/bin/env bash
# Stand-in for the sound device, which this machine lacks: PulseAudio with a null sink "node" (Debian's packages
# pulseaudio, pulseaudio-utils, libasound2-plugins). It runs with a new home of its own, so that no earlier run's
# files stop it, and listens on the system-wide socket /run/pulse/native, which every client tries: ALSA's default
# device, and so Java's mixer "default [default]", then plays into it at the real rate; `parec -d node.monitor`
# records what is played.
pactl info >/dev/null 2>&1 && exit 0
dir=$(mktemp -d) && mkdir -p /run/pulse
HOME=$dir XDG_RUNTIME_DIR=$dir pulseaudio --daemonize=yes --exit-idle-time=-1 -n --log-target="file:$dir/log" \
  --load="module-null-sink sink_name=node" --load="module-native-protocol-unix socket=/run/pulse/native auth-anonymous=1"
for i in $(seq 50); do pactl info >/dev/null 2>&1 && exit 0; sleep 0.1; done
cat "$dir/log" >&2; echo "the sound stand-in did not start" >&2; exit 1
