#!/bin/bash
# Starts the mods on the stand-in host: ./run.sh [name [op]], then type console lines (see README).
set -e
cd "$(dirname "$0")"
for j in /usr/lib/jvm/temurin-25-jdk-amd64 /usr/lib/jvm/temurin-25-jdk-arm64; do
    if [ -d "$j" ]; then export JAVA_HOME="$j"; fi
done
export PATH="$JAVA_HOME/bin:$PATH"
mvn -B -q -ntp -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
# the game runs in its game folder, run/
mkdir -p run && cd run
exec java -Dstandin.gamedir=. -cp "../mod/target/classes:$(cat ../mod/target/cp.txt)" standin.Host "$@"
