#!/bin/bash
# Packages the app's res and the res of every AAR in target/aar with Debian's aapt (v1) into
# target/resources.ap_ (read by Robolectric through test_config.properties) and writes the AARs'
# R classes (androidx.compose.ui.R, ...) into target/generated-sources/aapt. The app's own
# de/fenvizo/R.java from aapt is deleted: the committed one is compiled, and res/values/public.xml
# (scripts/public-from-r.py) makes aapt assign its very ids.
set -euo pipefail
BASE=${1:?project basedir}
T=$BASE/target
WORK=$T/aapt-res
GEN=$T/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
# Skip when nothing changed, so the compilers see unchanged R files
if [ -f "$T/resources.ap_" ] && [ -d "$GEN/androidx" ] && \
   [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$0" "$T"/aar -newer "$T/resources.ap_" \( -type f -o -type d \) -print -quit)" ]; then
  echo "aapt: resources up to date"; exit 0
fi
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK" "$GEN"
resargs=(); pkgs=()
for aar in "$T"/aar/*/*.aar; do
  n=$(basename "$aar" .aar)
  d=$WORK/$n
  mkdir -p "$d"
  python3 -c 'import sys, zipfile
z = zipfile.ZipFile(sys.argv[1])
z.extractall(sys.argv[2], [n for n in z.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])' "$aar" "$d"
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res")" ] || continue
  # aapt v1 fixes: short <id name="x"/> tag, and android:lStar (API 31) that the API 29 framework-res lacks
  find "$d/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  resargs+=(-S "$d/res")
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${resargs[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" -F "$T/resources.ap_" \
  --extra-packages "$extra"
# Every id of the committed R.java must come out the same
python3 - "$BASE/src/main/java/de/fenvizo/R.java" "$GEN/de/fenvizo/R.java" <<'PY'
import re, sys
def ids(p):
    s = open(p).read()
    return {(c, n): v for c, b in re.findall(r'static final class (\w+)\s*\{(.*?)\n\s*\}', s, re.S)
            for n, v in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', b)}
committed, made = ids(sys.argv[1]), ids(sys.argv[2])
bad = [k for k in committed if made.get(k) != committed[k]]
if bad:
    sys.exit("aapt: ids differ from R.java: %s" % bad[:10])
print("aapt: %d ids of R.java kept" % len(committed))
PY
rm -rf "$GEN/de/fenvizo"; rmdir "$GEN/de" 2>/dev/null || true
echo "aapt: wrote $T/resources.ap_ and $(find "$GEN" -name R.java | wc -l) library R classes"
