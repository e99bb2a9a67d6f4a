#!/usr/bin/env bash
# What Maven can't do for an Android app: unpack each AAR (classes next to the app's classes,
# resources made readable for Debian's aapt v1), make R for the app and every library, and the
# resources package that Robolectric loads (target/resources.ap_).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/r-txt
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/r-txt

for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  jars=("$d"/classes.jar "$d"/libs/*.jar)
  case "$d" in *ratingdialog*) jars=($T/tools/ratingdialog-androidx.jar) ;; esac
  for j in "${jars[@]}"; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  # aapt v1 rejects three things that aapt2 wrote.
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s{(<attr\b[^>]*>)}{my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; $a}ge' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
done

# Kotlin metadata 2.x module files crash the 1.7 compiler.
python3 - "$T/classes/META-INF" <<'EOF'
import glob, struct, sys, os
for f in glob.glob(sys.argv[1] + "/*.kotlin_module"):
    b = open(f, "rb").read()
    if len(b) >= 8 and struct.unpack(">i", b[4:8])[0] != 1:
        os.remove(f)
EOF

res=(-S src/main/res)
for d in $T/aar/*/res; do res+=(-S "$d"); done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${res[@]}" "${assets[@]}" \
  -J $T/generated-sources/r --output-text-symbols $T/r-txt -F $T/resources.ap_

# One R per library package, with that library's symbols and the ids of this run.
python3 - $T <<'EOF'
import glob, os, re, sys
t = sys.argv[1]
ids = {}
for line in open(t + "/r-txt/R.txt"):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    ids[(typ, name)] = (kind, value)
app = open("src/main/AndroidManifest.xml").read()
app_pkg = re.search(r'package="([^"]+)"', app).group(1)
libs = {}
for d in glob.glob(t + "/aar/*"):
    if not os.path.exists(d + "/R.txt") or not os.path.exists(d + "/AndroidManifest.xml"):
        continue
    pkg = re.search(r'package="([^"]+)"', open(d + "/AndroidManifest.xml").read()).group(1)
    if pkg == app_pkg:
        continue
    for line in open(d + "/R.txt"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in ids:
            libs.setdefault(pkg, set()).add((parts[1], parts[2]))
for pkg, symbols in libs.items():
    by_type = {}
    for typ, name in sorted(symbols):
        by_type.setdefault(typ, []).append(name)
    out = ["package %s;" % pkg, "", "public final class R {"]
    for typ, names in sorted(by_type.items()):
        out.append("  public static final class %s {" % typ)
        for name in names:
            kind, value = ids[(typ, name)]
            out.append("    public static final %s %s = %s;" % (kind, name, value.replace("{", "new int[] {") if kind == "int[]" else value))
        out.append("  }")
    out.append("}")
    path = t + "/generated-sources/r/" + pkg.replace(".", "/")
    os.makedirs(path, exist_ok=True)
    open(path + "/R.java", "w").write("\n".join(out) + "\n")
EOF
