#!/usr/bin/env bash
# Builds the mod with its stand-ins and starts the stand-in server in run/: type console lines, or pipe a script in.
set -euo pipefail
cd "$(dirname "$0")"
if ! build=$(mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt 2>&1); then
    echo "$build"
    exit 1
fi
mkdir -p run
cd run
exec java -cp "../target/classes:$(cat ../target/classpath.txt)" net.minecraft.server.Main "$@"
