#!/usr/bin/env bash
# Runs the PC Companion stand-in (companion.py) inside a network namespace made for the run, reached
# from this machine over a veth pair with private addresses (a free 10.x.y.0/30), so LocalHttp,
# which accepts only private LAN addresses, talks to it and to nothing off this machine. Needs root
# and iproute2.
#   netns.sh up [FOLDER] [PORT]  prints: name=NAME address=http://10.x.y.2:PORT token=TOKEN folder=FOLDER
#                                (without FOLDER, a new temporary folder that down removes)
#   netns.sh down NAME           stops that server and removes its namespace, veth pair and state
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state=${TMPDIR:-/tmp}/companion-netns

down() {
  [ -f "$state/$1.pid" ] && kill "$(cat "$state/$1.pid")" 2> /dev/null || true
  ip netns del "$1" 2> /dev/null || true
  ip link del "${1}a" 2> /dev/null || true
  [ -f "$state/$1.made" ] && rm -rf "$(cat "$state/$1.made")"
  rm -f "$state/$1.pid" "$state/$1.log" "$state/$1.made"
}

case "${1:-}" in
up)
  mkdir -p "$state"
  # A fresh name per run: several runs and test JVMs may run at once.
  name=pc$(od -An -N3 -tx1 /dev/urandom | tr -d ' \n')
  # A failed step removes what was made so far.
  trap 'down "$name"' ERR
  folder=${2:-}
  if [ -z "$folder" ]; then folder=$(mktemp -d "${TMPDIR:-/tmp}/companion.XXXXXX"); echo "$folder" > "$state/$name.made"; fi
  mkdir -p "$folder"; folder=$(cd "$folder" && pwd)
  port=${3:-8765}
  token=$(python3 -c 'import secrets; print(secrets.token_urlsafe(32))')
  ip netns add "$name"
  # The lock keeps two runs from taking the same subnet between the check and the address.
  exec 9> "$state/lock"; flock 9
  while :; do
    net=10.$((RANDOM % 254 + 1)).$((RANDOM % 64 * 4))
    # Free: no route but the default holds the subnet, and none lies inside it.
    [ -z "$(ip -o -4 route show match "$net.0/30" | grep -v '^default'; ip -o -4 route show root "$net.0/30")" ] && break
  done
  ip link add "${name}a" type veth peer name "${name}b" netns "$name"
  ip addr add "$net.1/30" dev "${name}a"
  ip link set "${name}a" up
  flock -u 9; exec 9>&-
  ip netns exec "$name" ip addr add "$net.2/30" dev "${name}b"
  ip netns exec "$name" ip link set "${name}b" up
  ip netns exec "$name" ip link set lo up
  ip netns exec "$name" python3 "$here/companion.py" "$port" "$token" "$folder" < /dev/null > "$state/$name.log" 2>&1 &
  echo $! > "$state/$name.pid"
  for _ in $(seq 100); do grep -q listening "$state/$name.log" && break; sleep 0.1; done
  grep -q listening "$state/$name.log" || { cat "$state/$name.log" >&2; down "$name"; exit 1; }
  echo "name=$name address=http://$net.2:$port token=$token folder=$folder"
  ;;
down)
  down "${2:?name from up required}"
  ;;
*)
  echo "usage: $0 up [FOLDER] [PORT] | down NAME" >&2; exit 2
  ;;
esac
