#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources).
# Runs after maven-dependency-plugin copied the AARs to target/aar/*.aar (main scopes)
# and target/aar-test/*.aar (test scope).       Usage: build-android.sh <basedir> <target> <framework-res.apk>
# Produces: target/resources.ap_            resource apk for Robolectric (manifest + arsc + res + assets)
#           target/generated-sources/r/     R.java for the app package and every library package
#           target/classes/, target/test-classes/   classes of every AAR (classes.jar, libs/*.jar)
#           target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$1; T=$2; FW=$3
MANIFEST=$BASE/src/main/AndroidManifest.xml
ASSETS=$BASE/src/main/assets
GEN=$T/generated-sources/r
APK=$T/resources.ap_
CFG_DIR=$T/test-classes/com/android/tools

manifest_pkg() { awk 'match($0, /package="[^"]*"/) { print substr($0, RSTART + 9, RLENGTH - 10); exit }' "$1"; }
# unzip a jar's classes; META-INF/*.kotlin_module stays (kotlinc needs it for top-level functions)
unjar() { unzip -qo "$1" -d "$2"; rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA; }

APP_PKG=$(manifest_pkg "$MANIFEST")
rm -rf "$GEN" "$APK"
mkdir -p "$GEN" "$T/classes" "$T/test-classes" "$CFG_DIR"

# 1. unpack each AAR next to itself: target/aar/appcompat-1.3.1/{classes.jar,res,R.txt,...}
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}"; mkdir -p "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done

# 2. aapt1 rejects three aapt2-only spellings in these AARs; rewrite them to their exact aapt1
#    equivalents (no resource is added, removed or renumbered):
#    <id name="x"/>                              -> <item type="id" name="x"/> (lifecycle 2.3, savedstate 1.1)
#    <attr format="dimension" name="android:x"/> -> <attr name="android:x"/>   (constraintlayout 2.x)
#    forward reference ="@id/x" in layouts/xml    -> ="@+id/x"                  (material 1.4)
perl -pi -e 's{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
             s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g' \
  "$T"/aar/*/res/values*/*.xml
find "$T"/aar/*/res -name '*.xml' ! -path '*/res/values*' -exec perl -pi -e 's{="\@id/}{="\@+id/}g' {} +

# 3. classes onto the classpath; collect res dirs, assets dirs and library packages
res=() assets=() pkgs=()
[ -d "$ASSETS" ] && assets+=(-A "$ASSETS")
for d in "$T"/aar/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$T/classes"; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && assets+=(-A "$d/assets")
  # a library's code uses <its package>.R only if its R.txt is non-empty
  if [ -s "$d/R.txt" ]; then p=$(manifest_pkg "$d/AndroidManifest.xml"); [ "$p" != "$APP_PKG" ] && pkgs+=("$p"); fi
done
for d in "$T"/aar-test/*/; do
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/test-classes"
done

# 4. aapt1: app res first (wins), then every AAR's res as overlays; R.java + R.txt for the app
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${res[@]}" \
  "${assets[@]}" \
  -I "$FW" \
  -J "$GEN" \
  --output-text-symbols "$T" \
  -F "$APK"
{ set +x; } 2>/dev/null

# 5. R.java for each library package. `aapt --extra-packages a:b:c` also works, but writes
#    the app's full R (~2 MB of Java) once per package; this writes only the symbols the
#    AAR's R.txt names, with their final values taken from the app's R.txt.
printf '%s\n' "${pkgs[@]}" | sort -u | while read -r p; do
  [ -n "$p" ] || continue
  txts=(); for d in "$T"/aar/*/; do
    [ -s "$d/R.txt" ] && [ "$(manifest_pkg "$d/AndroidManifest.xml")" = "$p" ] && txts+=("$d/R.txt")
  done
  mkdir -p "$GEN/${p//.//}"
  cat "${txts[@]}" | awk -v pkg="$p" -v app="$T/R.txt" '
    BEGIN { while ((getline l < app) > 0) { split(l, f, " "); k = f[2] " " f[3]
              v = l; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = f[1] } }
    { k = $2 " " $3; if (seen[k]++) next
      if (!(k in val)) { gone++; next }   # in the AAR R.txt (its compile-time view), not in the final table
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}"
          if (gone) print pkg ": skipped " gone " R.txt symbols absent from the final table" > "/dev/stderr" }' \
    > "$GEN/${p//.//}/R.java"
done

# 6. tell Robolectric where the resources are (binary resources mode)
cat > "$CFG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
