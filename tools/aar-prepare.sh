#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy-dependencies put in target/aar/ and runs aapt once for the
# app + all AAR res/ dirs. Usage: aar-prepare.sh <basedir> <target> <aapt> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; aapt=$3; fw=$4
aars=$target/aar; classes=$target/classes; rdir=$target/generated-sources/r
mkdir -p "$classes" "$rdir"
# the framework attrs aapt 1 knows (framework-res of API 29): aapt1-compat.py drops the others
export FW_ATTRS=$target/fw-attrs.txt
"$aapt" dump resources "$fw" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$FW_ATTRS"
sargs=(-S "$base/src/main/res"); pkgs=()
for f in "$aars"/*.aar; do
  n=$(basename "$f" .aar); d=$aars/x/$n
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  # library classes go where kotlinc/javac/surefire already look (the project's own output dir)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$classes"
  done
  # aapt 1 does not know the <id name=".."/> shorthand in values files: spell it as <item type="id">
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g; s#<id name="([^"]*)"></id>#<item name="\1" type="id"/>#g' {} +
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && { sargs+=(-S "$d/res"); python3 "$(dirname "$0")/aapt1-compat.py" fix "$d/res"; }
  fi
done
rm -f "$classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${pkgs[*]}")
"$aapt" package -f -m --auto-add-overlay -J "$rdir" -M "$base/src/main/AndroidManifest.xml" \
  "${sargs[@]}" -I "$fw" -F "$target/resources.ap_" --extra-packages "$extra"
python3 "$(dirname "$0")/aapt1-compat.py" rjava "$rdir" $(ls "$aars"/x/*/dropped-attrs.txt 2>/dev/null)
cat "$aars"/x/*/dropped-attrs.txt 2>/dev/null | sed 's/^/aar-prepare: dropped for aapt 1: /' || true
echo "aar-prepare: $(ls "$aars"/*.aar | wc -l) AARs, R classes for: $extra"
