#!/bin/sh
# Starts the app under Robolectric as the Android host (StartApp), which starts the sponsor API
# stand-in on a free localhost port; optional arguments: LAT LON of the device's location fix.
cd "$(dirname "$0")"
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlat=${1:-25.7743} -Dlon=${2:--80.1937}
