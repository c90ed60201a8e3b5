#!/usr/bin/env bash
# Builds without Gradle or Android SDK, then runs mvn with the given arguments (./build.sh test).
# Maven puts no AAR on a class path: each round strips <type>aar</type> from the cached POMs and puts
# the classes.jar of each AAR reported missing where Maven looks for its jar. aapt then makes
# target/resources.ap_ for Robolectric and the libraries' R classes; the app's R is R.java.
set -euo pipefail
cd "$(dirname "$0")"
REPO="$HOME/.m2/repository"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt > /dev/null || ! command -v unzip > /dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
mkdir -p target
[ -f target/libraries-r.jar ] || (mkdir -p target/empty && jar cf target/libraries-r.jar -C target/empty .)

for round in $(seq 1 60); do
  grep -rl --include='*.pom' '<type>aar</type>' "$REPO" 2>/dev/null | xargs -r sed -i 's#<type>aar</type>##' || true
  if mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > target/resolve.log 2>&1; then
    break
  fi
  missing=$(grep -oE '(be resolved: |Could not find artifact |Failure to find ).*' target/resolve.log \
    | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | grep -v '^com\.cynezo:' | sort -u || true)
  if [ -z "$missing" ] && ! grep -rqs --include='*.pom' '<type>aar</type>' "$REPO" || [ "$round" = 60 ]; then
    cat target/resolve.log; exit 1
  fi
  for artifact in $missing; do
    IFS=: read -r group name _ version <<< "$artifact"
    dir="$REPO/${group//.//}/$name/$version"
    mvn -B -q dependency:get -Dartifact="$group:$name:$version:aar" -Dtransitive=false
    unzip -p "$dir/$name-$version.aar" classes.jar > "$dir/$name-$version.jar"
    rm -f "$dir"/*.lastUpdated
  done
done

rm -rf target/aar target/r-src target/r-classes
mkdir -p target/aar target/r-src target/r-classes
res=() packages=()
for jar in $(tr ':' '\n' < target/classpath.txt); do
  aar="${jar%.jar}.aar"
  [ -f "$aar" ] || continue
  out="target/aar/$(basename "${jar%.jar}")"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$out/res" ]; then
    # Debian's aapt (API 29) knows no <id name=…/> and no android:lStar.
    find "$out/res" -path '*values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#' -e 's#</id>#</item>#' -e '/android:lStar/d' {} +
    res+=(-S "$out/res")
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I "$FRAMEWORK" -F target/resources.ap_ -J target/r-src \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
rm -f target/r-src/com/cynezo/app/R.java
javac -nowarn -d target/r-classes $(find target/r-src -name '*.java')
jar cf target/libraries-r.jar -C target/r-classes .

mvn -B "$@"
