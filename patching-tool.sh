#!/bin/sh
# Starts the tool; run it from the tool folder: ./patching-tool.sh [profile] <command> [arguments]
exec java $JAVA_OPTS -jar lib/patching-tool.jar "$@"
