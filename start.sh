#!/usr/bin/env bash
# The start: the backend stand-in from stubs/ on 127.0.0.1, and the real MainActivity under
# Robolectric pointed at it (see src/test/java/com/quavato/StartApp.kt). Lines on standard input
# act on the screen (README's Start lists them: tap TEXT, type LABEL=TEXT, back …). PORT picks the
# stand-in's port.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8787}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test -Dmdep.excludeTypes=aar
python3 -u stubs/backend.py "$port" > >(sed -u 's/^/[backend] /') 2>&1 &
trap 'kill $!' EXIT
until python3 -c "import socket; socket.create_connection(('127.0.0.1', $port))" 2>/dev/null; do sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false -Danurit.api.url="http://127.0.0.1:$port/" -Danurit.device.url="http://127.0.0.1:$port/save" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.quavato.StartApp
