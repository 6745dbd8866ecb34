#!/usr/bin/env bash
# Starts the project's programs with their stand-ins (see README), from the project's root:
#   bash stubs/run.sh soap      unnamed.Test against the ServicioFirmaWS.asmx stand-in
#   bash stubs/run.sh windows   the Windows applet in the browser stand-in, with the site and store stand-ins
#   bash stubs/run.sh mac       the Mac applet in the browser stand-in, with the site stand-in and the eToken stand-in
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT

serve() { # serve <port> <class> <args...>: starts a stand-in server and waits for its port
  local port=$1; shift
  java -cp "$CP" "$@" "$port" & pids+=($!)
  for _ in $(seq 100); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && return; sleep 0.2; done
  echo "stand-in $1 did not start" >&2; exit 1
}

run_x() { # an applet needs a display: Xvfb where there is none
  if [ -n "${DISPLAY:-}" ]; then "$@"; else xvfb-run -a -s "-screen 0 1024x768x24" "$@"; fi
}

case "${1:-}" in
soap)
  serve 8091 standin.SoapServer stubs/soap
  # the locator's address stays; the JVM's proxy settings take Axis to the stand-in
  java -cp "$CP" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8091 unnamed.Test
  cmp Documento.pdf stubs/soap/1/44211.pdf && echo "Documento.pdf is the stand-in's document 44211"
  ;;
windows)
  bash stubs/windows-store.sh
  serve 8090 standin.SiteServer stubs/site
  run_x java -cp "$CP" standin.AppletHost stubs/site/windows.properties 'signDocuments()'
  ls stubs/site/signed
  ;;
mac)
  bash stubs/etoken.sh
  serve 8090 standin.SiteServer stubs/site
  run_x java -cp "$CP" standin.AppletHost stubs/site/mac.properties 'hasPK(1234)' 'signDocuments()'
  ls stubs/site/signed
  ;;
*)
  echo "usage: bash stubs/run.sh soap|windows|mac" >&2; exit 2
  ;;
esac
