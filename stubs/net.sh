#!/usr/bin/env bash
# The private network for the SCV tests: namespaces scv-app (the app's JVM,
# scvapp0 10.77.0.1/24) and scv-dev (the stand-ins, scvdev0 10.77.0.2/24)
# joined by a veth pair, plus start/stop of the stand-ins inside scv-dev.
# Idempotent; run as root, from any cwd, from the host or from inside scv-app.
#   net.sh up                     network + both stand-ins (if not running)
#   net.sh scv [scv.py options]   network if needed, (re)start the SCV stand-in
#   net.sh ad [adserver.py opts]  network if needed, (re)start the ad server
#   net.sh stop scv|ad            stop one stand-in (the network stays)
set -euo pipefail
HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
RUN=/run/scv-standins
APP=scv-app DEV=scv-dev

die() { echo "net.sh: $*" >&2; exit 1; }

network() {
  local ns
  for ns in $APP $DEV; do
    ip -n $ns link show lo &>/dev/null || { ip netns del $ns &>/dev/null || true; ip netns add $ns; }
  done
  # A veth pair dies as a whole, but repair a half pair (e.g. one end renamed away).
  if ! ip -n $APP link show scvapp0 &>/dev/null || ! ip -n $DEV link show scvdev0 &>/dev/null; then
    ip -n $APP link del scvapp0 &>/dev/null || true
    ip -n $DEV link del scvdev0 &>/dev/null || true
    ip link add scvapp0 netns $APP type veth peer name scvdev0 netns $DEV
  fi
  ip -n $APP addr replace 10.77.0.1/24 dev scvapp0
  ip -n $DEV addr replace 10.77.0.2/24 dev scvdev0
  for ns in $APP $DEV; do ip -n $ns link set lo up; done
  ip -n $APP link set scvapp0 up
  ip -n $DEV link set scvdev0 up
  ip -n $APP route replace default dev scvapp0   # so 255.255.255.255 leaves by the veth
}

script_of() { case $1 in scv) echo scv.py ;; ad) echo adserver.py ;; *) die "unknown stand-in '$1' (scv|ad)" ;; esac; }

# pid of a running stand-in from its pid file, checked against its command line
running() {
  local pid
  pid=$(cat "$RUN/$1.pid" 2>/dev/null) || return 1
  [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null <"/proc/$pid/cmdline" | grep -q "$(script_of "$1")" || return 1
  echo "$pid"
}

stop() {
  local pid i
  if pid=$(running "$1"); then
    kill -TERM -- "-$pid" 2>/dev/null || kill -TERM "$pid" 2>/dev/null || true
    for i in $(seq 50); do [ -e "/proc/$pid" ] || break; sleep 0.1; done
    [ -e "/proc/$pid" ] && kill -KILL -- "-$pid" 2>/dev/null || true
    echo "stopped $1 (pid $pid)"
  fi
  rm -f "$RUN/$1.pid"
}

start() {
  local name=$1 pid i; shift
  mkdir -p "$RUN"
  stop "$name" >/dev/null
  : >"$RUN/$name.log"
  ip netns exec $DEV setsid python3 -u "$HERE/$(script_of "$name")" "$@" >"$RUN/$name.log" 2>&1 &
  pid=$!
  echo "$pid" >"$RUN/$name.pid"
  for i in $(seq 100); do
    grep -qx ready "$RUN/$name.log" && { echo "started $name (pid $pid, log $RUN/$name.log)"; return 0; }
    [ -e "/proc/$pid" ] || break
    sleep 0.1
  done
  cat "$RUN/$name.log" >&2
  die "$name did not become ready (log $RUN/$name.log)"
}

[ "$(id -u)" = 0 ] || die "must run as root"
cmd=${1:-}; shift || true
case $cmd in
  up)   network
        for s in scv ad; do running $s >/dev/null || start $s; done ;;
  scv|ad) network; start "$cmd" "$@" ;;
  stop) [ $# = 1 ] && script_of "$1" >/dev/null || die "usage: net.sh stop scv|ad"; stop "$1" ;;
  *)    sed -n '2,9s/^# \{0,1\}//p' "$0" >&2; exit 2 ;;
esac
