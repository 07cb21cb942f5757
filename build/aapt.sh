#!/bin/sh
# Unpacks the support AARs (classes onto the class path, res/ for aapt) and makes R and
# target/resources.ap_ with Debian's aapt. Run by Maven at generate-sources; $1 is framework-res.apk.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=""; pkgs=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  mkdir -p "$d"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
for aar in $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d $T/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$1" --extra-packages "$pkgs" -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_
