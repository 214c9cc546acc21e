#!/usr/bin/env bash
# Build step (generate-sources): puts the Android libraries' AARs into the build. Their classes go
# into target/classes (test AARs into target/test-classes), their res/ into one aapt run with the
# app's res/, which writes R for the app and resources.ap_ for Robolectric; each library gets its
# own R with the app's ids, keeping the names of its R.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r

extract() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$X/$name
  [[ -f $dir/.done && $dir/.done -nt $1 ]] && return 0
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [[ -f $j ]] && unzip -q -o "$j" -d "$2"; done
  if [[ -d $dir/res ]]; then # what aapt 1 can't read
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  fi
  touch "$dir/.done"
}

main_aars=()
for a in $T/aar/main/*.aar; do extract "$a" $T/classes; main_aars+=("$(basename "$a" .aar)"); done
for a in $T/aar/test/*.aar; do
  [[ -f $T/aar/main/$(basename "$a") ]] || extract "$a" $T/test-classes
done

res_dirs=(-S src/main/res)
for n in "${main_aars[@]}"; do [[ -d $X/$n/res ]] && res_dirs+=(-S "$X/$n/res"); done
# library layouts use some @+id/ names before they are defined: declare them all up front
mkdir -p $X/ids/res/values
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res $X/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > $X/ids/res/values/ids.xml
res_dirs+=(-S $X/ids/res)

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${res_dirs[@]}" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_

python3 - "$T/generated-sources/r" "$X" "${main_aars[@]}" <<'PY'
import os, re, sys
out, x, aars = sys.argv[1], sys.argv[2], sys.argv[3:]
app = os.path.join(out, 'com/valmemex/absenlite_hrd/R.java')
src = re.sub(r'/\*.*?\*/', '', open(app).read(), flags=re.S)
src = '\n'.join(l for l in src.splitlines() if l.strip())
open(app, 'w').write(src + '\n')
values = {}  # (type, name) -> java initialiser
for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', src, flags=re.S):
    for name, val in re.findall(r'public static final int(?:\[\])? (\w+)\s*=\s*(\{.*?\}|[^;]+);', body, flags=re.S):
        values[(cls, name)] = val
wanted = {}
for n in aars:
    rtxt, man = os.path.join(x, n, 'R.txt'), os.path.join(x, n, 'AndroidManifest.xml')
    if not os.path.isfile(rtxt) or not os.path.getsize(rtxt):
        continue
    pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    names = wanted.setdefault(pkg, set())
    for line in open(rtxt):
        parts = line.split()
        if len(parts) >= 3 and (parts[1], parts[2]) in values:
            names.add((parts[1], parts[2]))
for pkg, names in wanted.items():
    if pkg == 'com.valmemex.absenlite_hrd':
        continue
    lines = ['package %s;' % pkg, 'public final class R {']
    for cls in sorted({c for c, _ in names}):
        lines.append('  public static final class %s {' % cls)
        for c, name in sorted(names):
            if c == cls:
                val = values[(c, name)]
                kind = 'int[]' if val.startswith('{') else 'int'
                lines.append('    public static final %s %s = %s;' % (kind, name, val))
        lines.append('  }')
    lines.append('}')
    d = os.path.join(out, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(lines) + '\n')
PY

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valmemex.absenlite_hrd
PROPS
