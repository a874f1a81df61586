#!/usr/bin/env bash
# Runs a component, handler or main as the platform does: ./run.sh CLASS [NAME=VALUE ...]
# (see stubs/src/main/java/stubs/Runner.java). Builds first when nothing is built.
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -d "$here/target/lib" ]; then
  (cd "$here" && mvn -B -q -DskipTests package) >&2 || exit 1
fi
cp="$here/stubs/target/classes:$here/component/target/classes:$here/trflqasfq/target/classes:$here/target/lib/*"
# JAVA_OPTS is split into words on purpose
exec java -Dfile.encoding=UTF-8 -Djava.security.properties="$here/stubs/ibmjsse2.security" \
  -Djava.protocol.handler.pkgs=weblogic.net $JAVA_OPTS -cp "$cp" stubs.Runner "$@"
