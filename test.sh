#!/usr/bin/env bash
# Builds, then runs every test inside a network namespace of its own with loopback only (root),
# under Xvfb. Maven resolves everything first and runs offline inside the namespace; the namespace
# is removed afterwards, whatever the result. Arguments go to Maven (e.g. -Dtest=NetworkTest).
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:resolve-plugins
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
ns=p2ptest$$
ip netns add $ns
trap 'ip netns del $ns' EXIT
ip netns exec $ns ip link set lo up
ip netns exec $ns xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B -o test "$@"
