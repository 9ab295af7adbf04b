#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources):
#  1. lays out target/src-in-build: src/main/java less the pom's list of files not yet in the build;
#  2. unpacks the AAR dependencies (classes onto target/classes, resources for aapt);
#  3. links the app's and the libraries' resources with Debian's aapt against framework-res.apk,
#     generating the app's R, each library's R and the resource APK;
#  4. writes com/android/tools/test_config.properties for Robolectric's binary resources mode.
set -euo pipefail

T=$(realpath -m "$1")
P=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.landeria.onepassword

# 1. Sources in the build
rm -rf "$T/src-in-build"
mkdir -p "$T"
cp -al "$P/src/main/java" "$T/src-in-build" 2>/dev/null || cp -a "$P/src/main/java" "$T/src-in-build"
(
  cd "$T/src-in-build"
  shopt -s nullglob globstar
  while read -r pattern; do
    case "$pattern" in ""|\#*|\<*) continue ;; esac
    for f in $pattern; do rm -rf "$f"; done
  done <<< "${NOT_YET_IN_BUILD:-}"
)

# 2. AARs: classes onto the class path, resources for aapt
mkdir -p "$T/classes" "$T/aar"
for aar in $(find "$T/aars" -name '*.aar' | sort); do
  name=$(basename "$aar" .aar)
  dest="$T/aar/$name"
  if [ ! -f "$dest/.done" ]; then
    rm -rf "$dest"; mkdir -p "$dest"
    unzip -q -o "$aar" -d "$dest"
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null
    done
    if [ -d "$dest/res" ]; then
      # Rewrites that Debian's aapt (v1) needs; the resources stay the same.
      find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
        -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' {} +
    fi
    touch "$dest/.done"
  fi
done

# 3. aapt
RES_ARGS=(-S "$P/src/main/res")
for d in "$T"/aar/*/res; do
  [ -n "$(ls -A "$d")" ] && RES_ARGS+=(-S "$d")
done
# Library layouts that refer to an id before it is declared: declare every such id up front.
mkdir -p "$T/res-ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  cat "$T"/aar/*/res/layout*/*.xml 2>/dev/null | grep -o '"@id/[A-Za-z0-9_]*"' | sort -u | sed 's#"@id/\(.*\)"#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T/res-ids/values/ids.xml"
RES_ARGS+=(-S "$T/res-ids")

ASSET_ARGS=()
[ -d "$P/src/main/assets" ] && ASSET_ARGS=(-A "$P/src/main/assets")

rm -rf "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/generated-sources/r" "$T/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$P/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --output-text-symbols "$T/aapt" \
  -F "$T/aapt/resources.ap_"

# Each library's R: the symbols of its R.txt, with the ids of the app's R.txt.
python3 - "$T" "$APP_PACKAGE" <<'EOF'
import os, re, sys
T, app = sys.argv[1], sys.argv[2]
def read_symbols(path):
    out = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                out[(parts[0], parts[1], parts[2])] = parts[3].strip()
    return out
app_syms = read_symbols(os.path.join(T, "aapt", "R.txt"))
by_package = {}
for name in sorted(os.listdir(os.path.join(T, "aar"))):
    d = os.path.join(T, "aar", name)
    rtxt, manifest = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
    if not (os.path.isfile(rtxt) and os.path.getsize(rtxt) and os.path.isfile(manifest)):
        continue
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    if not m or m.group(1) == app:
        continue
    by_package.setdefault(m.group(1), set()).update(read_symbols(rtxt).keys())
for pkg, keys in by_package.items():
    types = {}
    for key in sorted(keys):
        if key in app_syms:
            types.setdefault(key[1], []).append((key[0], key[2], app_syms[key]))
    lines = ["package %s;" % pkg, "", "public final class R {"]
    for t in sorted(types):
        lines.append("  public static final class %s {" % t)
        for kind, name, value in types[t]:
            lines.append("    public static %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    out = os.path.join(T, "generated-sources", "r", *pkg.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")
EOF

# 4. Robolectric's binary resources mode
mkdir -p "$T/generated-test-resources/com/android/tools"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_resources=$P/src/main/res
android_merged_assets=$P/src/main/assets
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
