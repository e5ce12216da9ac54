#!/usr/bin/env bash
# Developer helper: compiles main + stubs + tests into a private temp dir and runs the named JUnit test classes
# under Robolectric, independent of `mvn`, so several people can test at once. Run `mvn test` once first (it
# unpacks the AARs and makes the stand-in server's key and hosts file in target/).
#   build-tools/test.sh com.miraren.vvpoll.LauncherTest [more classes...]
set -euo pipefail
cd "$(dirname "$0")/.."
[ $# -gt 0 ] || { echo "usage: $0 TestClass..."; exit 2; }
tmp=$(mktemp -d /tmp/test.XXXXXX)
trap 'rm -rf $tmp' EXIT
resdirs=()
for d in target/aar/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && resdirs+=(-S "$d"); done
pkgs=$(for d in target/aar/*; do [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; true; done | paste -sd:)
mkdir -p $tmp/r $tmp/classes $tmp/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $tmp/r -F $tmp/res.apk --extra-packages "$pkgs" > $tmp/aapt.log 2>&1 \
  || { cat $tmp/aapt.log; exit 1; }
cp="target/classes:$(cat target/cp.txt)"
find src/main/java stubs/src $tmp/r -name '*.java' > $tmp/main-files
javac -nowarn -proc:none -encoding UTF-8 -d $tmp/classes -cp "$cp" @$tmp/main-files 2>&1 | grep -v '^Note:' || true
find src/test/java stubs/server/src -name '*.java' > $tmp/test-files
javac -nowarn -proc:none -encoding UTF-8 -d $tmp/test-classes -cp "$tmp/classes:target/test-classes:$cp" @$tmp/test-files 2>&1 | grep -v '^Note:' || true
cp src/test/resources/robolectric.properties $tmp/test-classes/
cat > $tmp/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$tmp/res.apk
android_custom_package=com.miraren.vvpoll
EOP
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=$PWD/target/hosts \
  -Dstandin.keystore=$PWD/target/standin.jks -Djavax.net.ssl.trustStore=$PWD/target/standin.jks \
  -Djavax.net.ssl.trustStorePassword=standin \
  -cp "$tmp/test-classes:$tmp/classes:target/test-classes:$cp" org.junit.runner.JUnitCore "$@"
