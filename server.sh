#!/usr/bin/env bash
# Builds the mod with its stand-ins and starts the stand-in server in run/: type console lines, or pipe a script in.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
mkdir -p run
cd run
exec java -cp "../target/classes:$(cat ../target/classpath.txt)" net.minecraft.server.Main "$@"
