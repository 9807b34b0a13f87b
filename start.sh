#!/bin/bash
# Starts the app under Robolectric, its host here, and takes commands on stdin (see README).
# Usage: ./start.sh [service address], e.g. ./start.sh http://127.0.0.1:8080 for stubs/api.php.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" com.drarilix.chuantu.launch.LauncherKt "$@"
