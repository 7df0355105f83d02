#!/usr/bin/env bash
# Runs the example end to end: builds the library, starts the certification stand-in
# (stubs/certificador.py) on a free port, runs Ejemplo against it, and stops the stand-in.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
javac -cp "$cp" -d target/example example/Ejemplo.java
puerto=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/certificador.py "$puerto" &
trap "kill $!" EXIT
until python3 -c "import socket; socket.create_connection(('127.0.0.1', $puerto))" 2>/dev/null; do sleep 0.2; done
java -cp "target/example:$cp" -Dcertificador.url="http://127.0.0.1:$puerto" \
  Ejemplo example/factura.json example/certificado-demo.xml
