#!/usr/bin/env bash
# Starts one of the programs:  ./run.sh Boxer [name=value ...]
# Programs: Boxer Mark2 Mahi Blink BlueFin Lynx BearCub IncellStateRecorder MergeImageStacksTool
#           VolumeRenderer WriteTester, and the scanner stand-in ScannerStandIn [port] [version], the SSH stand-in SshStandIn [port] [folder] [scanner port]. Arguments name=value become the system properties boxer.name
#           (appdir: the application folder, datadir: the user data folders).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
program=$1; shift
case "$program" in
    WriteTester) main=com.api.iwl.test.WriteTester ;;
    ScannerStandIn) main=stubs.scanner.ScannerStandIn ;;
    SshStandIn) main=stubs.ssh.SshStandIn ;;
    *) main=com.api.applications.boxer.$program ;;
esac
exec java --add-exports java.desktop/sun.swing=ALL-UNNAMED -cp "target/classes:$(cat target/classpath.txt)" "$main" "$@"
