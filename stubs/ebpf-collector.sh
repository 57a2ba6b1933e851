#!/bin/sh
# STAND-IN for the app's native eBPF collector (libharuki_ebpf.so, shipped for arm64 only), which
# can't be had here. The host driver places it under that name where the app's native libraries lie.
# Asked with --probe, it prints a log line and then one JSON line computed from this machine: its
# kernel version and whether the kernel exposes BTF type information (which eBPF CO-RE needs).
[ "$1" = --probe ] || { echo "usage: $0 --probe" >&2; exit 2; }
kernel=$(uname -r)
if [ -r /sys/kernel/btf/vmlinux ]; then btf=true; else btf=false; fi
echo "collector stand-in: probing kernel $kernel as uid $(id -u)"
if [ "$btf" = true ]; then
  printf '{"supported":true,"kernel":"%s","btf":true,"collector":"stand-in"}\n' "$kernel"
else
  printf '{"supported":false,"kernel":"%s","btf":false,"reason":"kernel has no BTF","collector":"stand-in"}\n' "$kernel"
fi
