#!/usr/bin/env bash
# Build step, run by Maven in generate-sources with the target folder as its argument. Maven puts no
# AAR on a class path: this unpacks those that copy-dependencies left in target/aar, puts their
# classes in target/classes (androidx.test's, which Robolectric brings, in target/test-classes),
# links the app's and the AARs' resources with Debian's aapt into R.java and target/resources.ap_
# (the resource apk Robolectric loads), and makes the stand-in server's TLS key for localhost.
set -euo pipefail
t=$1
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case $name in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
[ -f "$t/stub.p12" ] || keytool -genkeypair -keystore "$t/stub.p12" -storetype PKCS12 \
  -storepass changeit -alias localhost -keyalg RSA -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost >/dev/null 2>&1
