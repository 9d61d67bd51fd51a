#!/usr/bin/env bash
# Stand-in for the sound device, which this machine lacks: PulseAudio with a null sink "node" (Debian's packages
# pulseaudio, pulseaudio-utils, libasound2-plugins). ALSA's default device, and so Java's mixer "default [default]",
# then plays into it at the real rate; `parec -d node.monitor` records what is played.
pactl info >/dev/null 2>&1 && exit 0
pulseaudio --daemonize=yes --exit-idle-time=-1 -n --load="module-null-sink sink_name=node" --load=module-native-protocol-unix
for i in $(seq 50); do pactl info >/dev/null 2>&1 && exit 0; sleep 0.1; done
echo "the sound stand-in did not start" >&2; exit 1
