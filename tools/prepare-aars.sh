#!/usr/bin/env bash
# Pre-step: androidx POMs published by Gradle often reference AAR-only artifacts
# without <type>aar</type>; Maven then looks for a .jar that doesn't exist.
# For each such artifact we download the .aar and install its classes.jar as
# the missing .jar sibling in the local repository (~/.m2), then retry.
set -euo pipefail
cd "$(dirname "$0")/.."
MVN="mvn -B -Dstyle.color=never ${MVN_ARGS:-}"
STAMP=target/prepare-aars.stamp; KEY=$( { cat app.pom.xml; echo "${MVN_ARGS:-}"; } | md5sum | cut -d' ' -f1)
[ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$KEY" ] && { echo "prepare-aars: up to date"; exit 0; }
REPO=$($MVN -q -f app.pom.xml help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | sed "s/\x1b\[[0-9;]*m//g" || echo "$HOME/.m2/repository")
for round in 1 2 3 4 5; do
  out=$($MVN -f app.pom.xml dependency:resolve -DincludeScope=test 2>&1 || true)
  missing=$(grep 'could not be resolved' <<<"$out" \
            | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u | grep -v '^com.example:handheld-pos:' || true)
  if [ -z "$missing" ]; then
    if grep -q 'BUILD SUCCESS' <<<"$out"; then echo "prepare-aars: dependencies resolve"; mkdir -p target; echo "$KEY" > "$STAMP"; exit 0; fi
    echo "$out" | tail -30; exit 1
  fi
  echo "prepare-aars round $round: $(wc -l <<<"$missing") jar siblings to create"
  tmp=$(mktemp -d)
  { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>fetch-aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a t v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <<<"$missing"
    echo '</dependencies></project>'; } > "$tmp/pom.xml"
  (cd "$tmp" && $MVN -q dependency:resolve >/dev/null) || { echo "prepare-aars: some of these are not AARs:"; echo "$missing"; exit 1; }
  while IFS=: read -r g a t v; do
    d="$REPO/${g//.//}/$a/$v"
    rm -f "$d/$a-$v.jar.lastUpdated"
    unzip -p "$d/$a-$v.aar" classes.jar > "$d/$a-$v.jar.tmp" 2>/dev/null || true
    if [ ! -s "$d/$a-$v.jar.tmp" ]; then  # aar without classes.jar: make an empty jar
      (cd "$tmp" && mkdir -p e/META-INF && echo "Manifest-Version: 1.0" > e/META-INF/MANIFEST.MF && jar cfm empty.jar e/META-INF/MANIFEST.MF && cp empty.jar "$d/$a-$v.jar.tmp")
    fi
    mv "$d/$a-$v.jar.tmp" "$d/$a-$v.jar"
  done <<<"$missing"
  rm -rf "$tmp"
done
echo "prepare-aars: still failing"; exit 1
