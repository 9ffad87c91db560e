#!/usr/bin/env bash
# Starts the P2P client (the host stand-in's start, org.dranovex.asaf.Start) on the display in
# $DISPLAY, inside the network namespace "p2p" (loopback only, made here when missing; root), with
# the peer directory stand-in on 127.0.0.1:8080 there. Arguments are Java options, e.g.
#   ./run.sh -Duser.home=/tmp/peer2     a second client with its own identity
set -e
cd "$(dirname "$0")"
[ -f target/classpath ] || mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
cp="target/classes:$(cat target/classpath)"
ip netns list | grep -qw p2p || { ip netns add p2p; ip netns exec p2p ip link set lo up; }
if ! ip netns exec p2p bash -c 'exec 3<>/dev/tcp/127.0.0.1/8080' 2>/dev/null; then
  ip netns exec p2p java -cp "$cp" standins.DirectoryServer 8080 >target/directory.log 2>&1 &
  sleep 2
fi
exec ip netns exec p2p java -Dasaf.p2p.directory=http://127.0.0.1:8080/p2p/peers.php "$@" -cp "$cp" org.dranovex.asaf.Start
