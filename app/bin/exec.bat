#!/bin/sh
# STAND-IN for exec.bat, the Windows launcher of the support tools: records the arguments it was
# given (one line in program-standins.log beside it), then runs the Python script it is given.
echo "exec.bat $*" >> "$(dirname "$0")/program-standins.log"
exec python3 "$@"
