#!/bin/sh
# The PreTask hook of the task GuidesIncremental (sync-config.xml), run through "cmd /c" from the
# program's folder: notes the time of the run in working/pre-task.txt.
date > working/pre-task.txt
echo "pre-task hook: wrote working/pre-task.txt"
