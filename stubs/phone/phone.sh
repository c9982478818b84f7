#!/usr/bin/env bash
# Starts the phone (stubs/phone): builds the app and the phone, then runs the app under Robolectric and reads
# commands from stdin. Settings: -Dacra.formUri=... (crash reports; default this machine), -Dphone.quiet=MILLIS.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/phone.classpath >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr "$@" \
  -cp "target/test-classes:target/classes:$(cat target/phone.classpath)" phone.Phone
