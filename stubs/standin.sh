#!/usr/bin/env bash
# Stand-in for hardware: runs COMMAND inside a private network namespace together with the device
# stand-in and the update-server stand-in (stubs/java/standin). A test aid, not part of the program.
#
# Usage (as root):  stubs/standin.sh COMMAND [ARGS...]
#   e.g.  cd run && ../stubs/standin.sh xvfb-run -a java -jar ProgrammerFX.jar
#         stubs/standin.sh mvn -o test
# COMMAND runs in the current directory; the stand-in runs from the repository root.
#
# Classpath: target/test-classes (stubs/java is a test-source root of the Maven build) and the
# dependency list in target/cp.txt. The namespace has no route out, so both are made before:
#   mvn -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
# target/classes is left out: the stand-in uses no class of the program, and the program's logging
# configuration would write into ./logs. STANDIN_CP replaces the classpath, STANDIN_LOG the log file
# (default target/standin.log); STANDIN_OPTS adds JVM options, e.g. -Dstandin.log=DEBUG logs every request.
#
# Namespace: lo up, veth0/veth1 both inside; veth0 has 10.211.0.1/24 (broadcast 10.211.0.255) for
# the program and one address per simulated device: .3 LoDi-Rektor, .9 Shift-Commander,
# .10 S88-Commander, .11 DMX interface, .12 WS28 interface (type 9/12), .13 WS28 (type 12),
# .19 LoDi-Con, .88 unconfigured device for "Set IP" (a network config moves a device to the address it
# gives: the stand-in adds that address to veth0). Update server: http://127.0.0.1:18080/.
# Nothing is sent on this machine's own interfaces.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
net=10.211.0
ns=standin$$
cp=${STANDIN_CP:-$root/target/test-classes:$(cat "$root/target/cp.txt")}
log=${STANDIN_LOG:-$root/target/standin.log}
work=$(mktemp -d)
pid=
cleanup() {
    if [ -n "$pid" ]; then kill "$pid" 2>/dev/null || true; wait "$pid" 2>/dev/null || true; fi
    ip netns del "$ns" 2>/dev/null || true
    rm -rf "$work"
}
trap cleanup EXIT
[ $# -gt 0 ] || { echo "usage: standin.sh COMMAND [ARGS...]" >&2; exit 2; }

ip netns add "$ns"
ip -n "$ns" link set lo up
ip -n "$ns" link add veth0 type veth peer name veth1
ip -n "$ns" addr add $net.1/24 broadcast $net.255 dev veth0
for host in 3 9 10 11 12 13 19 88; do
    ip -n "$ns" addr add $net.$host/24 broadcast $net.255 dev veth0
done
ip -n "$ns" link set veth0 up
ip -n "$ns" link set veth1 up

(cd "$root" && exec ip netns exec "$ns" java ${STANDIN_OPTS:-} -cp "$cp" standin.StandIn $net stubs/update-server "$work") >"$log" 2>&1 &
pid=$!
for _ in $(seq 300); do
    grep -q "STANDIN READY" "$log" && break
    kill -0 "$pid" 2>/dev/null || { cat "$log" >&2; exit 1; }
    sleep 0.2
done
grep -q "STANDIN READY" "$log" || { echo "stand-in did not start, see $log" >&2; exit 1; }

rc=0
ip netns exec "$ns" "$@" || rc=$?
exit $rc
