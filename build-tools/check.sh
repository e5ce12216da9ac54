#!/usr/bin/env bash
# Developer helper: compiles the whole tree (main + stubs, tests too with --tests) into a private temp dir,
# independent of `mvn`, so several people can check at once. Prints javac's errors (optionally only
# those in paths matching a grep pattern) and their count. Run `mvn compile` once first (it unpacks the AARs).
#   build-tools/check.sh [grep-pattern]
set -uo pipefail
cd "$(dirname "$0")/.."
pat=${1:-.}
tmp=$(mktemp -d /tmp/check.XXXXXX)
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
resdirs=()
for d in target/aar/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && resdirs+=(-S "$d"); done
pkgs=$(for d in target/aar/*; do [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; true; done | paste -sd:)
mkdir -p $tmp/r
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
     -I /usr/share/android-framework-res/framework-res.apk -J $tmp/r --extra-packages "$pkgs" > $tmp/aapt.log 2>&1; then
  echo "== aapt failed (R from target/generated-sources/r used instead):"; head -40 $tmp/aapt.log
  rm -rf $tmp/r; cp -r target/generated-sources/r $tmp/r
fi
find src/main/java stubs/src $tmp/r -name '*.java' | grep -v -E 'NewChangeRequestActivity\.[0-9]\.java' > $tmp/files
exclude_file=build-tools/check-exclude.txt
[ -f $exclude_file ] && grep -v -F -f $exclude_file $tmp/files > $tmp/files2 && mv $tmp/files2 $tmp/files
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -d $tmp/out -cp "target/classes:$(cat target/cp.txt)" @$tmp/files > $tmp/javac.log 2>&1
grep -E '^(src|stubs|/tmp).*error:' $tmp/javac.log | sed "s#^$PWD/##" > $tmp/errors
echo "== total errors: $(wc -l < $tmp/errors)"
grep -E "$pat" $tmp/errors > $tmp/mine
echo "== errors matching '$pat': $(wc -l < $tmp/mine)"
# full messages (with source line and caret) for the matching files
python3 - "$tmp/javac.log" "$pat" <<'PY'
import re,sys
log=open(sys.argv[1]).read().split('\n'); pat=re.compile(sys.argv[2]); out=[]; keep=False
for l in log:
    if re.match(r'^\S.*\.java:\d+: error:', l): keep=bool(pat.search(l))
    elif re.match(r'^\d+ errors?$', l): keep=False
    if keep: out.append(l)
print('\n'.join(out[:6000]))
PY
rm -rf $tmp
