#!/bin/bash
# Maven's part of an Android build, run by maven-antrun in generate-sources: unpacks the AARs
# that maven-dependency-plugin copied to target/aars (classes into target/classes, test-only ones
# into target/test-classes), compiles the app's and the libraries' resources with aapt into
# target/resources.ap_ (Robolectric loads it), compiles the libraries' R classes, and fails when
# an id of the hand-written R.java differs from the one aapt gave.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes"

res=()
main_pkgs=()
test_pkgs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aars/main/$name.aar" ]; then out="$T/classes"; main=1; else out="$T/test-classes"; main=0; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ "$main" = 1 ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done

extra=$(printf '%s\n' "${main_pkgs[@]}" "${test_pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/gen" \
  --extra-packages "$extra" --output-text-symbols "$T"

# The app keeps its own R.java in src/main/java.
rm -f "$T/gen/com/drarilix/chuantu/R.java"
r_files() { for p in "$@"; do f="$T/gen/${p//.//}/R.java"; [ -f "$f" ] && echo "$f"; done | sort -u; }
javac -nowarn -d "$T/classes" $(r_files "${main_pkgs[@]}")
tests=$(r_files "${test_pkgs[@]}" | grep -vxF -f <(r_files "${main_pkgs[@]}") || true)
[ -n "$tests" ] && javac -nowarn -d "$T/test-classes" $tests

# Each id of R.java must be the one aapt gave (res/values/public.xml pins them).
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); print "int " type " " $4 " " $6 }' \
  src/main/java/com/drarilix/chuantu/R.java | while read -r line; do
  grep -qxF "$line" "$T/R.txt" || { echo "R.java id not in target/R.txt: $line" >&2; exit 1; }
done
