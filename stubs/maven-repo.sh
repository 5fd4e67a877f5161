#!/usr/bin/env bash
# Stand-in for a remote Maven repository with a Nexus index, the one server these machines can't
# reach. It lays out a small repository from artifacts the build has already put in the local Maven
# repository, indexes it with the Maven Indexer CLI and serves the folder over HTTP on 127.0.0.1.
# Usage: bash stubs/maven-repo.sh PORT [DIR]   (DIR defaults to target/stub-repo)
set -euo pipefail
port=$1
dir=${2:-target/stub-repo}
m2=$HOME/.m2/repository
repo=$dir/repo
rm -rf "$repo" "$dir/work"
for gav in org.apache.ant:ant:1.9.16 org.ow2.asm:asm:9.7; do
  IFS=: read -r group artifact version <<< "$gav"
  path=${group//.//}/$artifact/$version
  mkdir -p "$repo/$path"
  cp "$m2/$path/$artifact-$version.jar" "$m2/$path/$artifact-$version.pom" "$repo/$path/"
done
cli=$dir/indexer-cli-5.1.1.jar
if [ ! -f "$cli" ]; then
  mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.apache.maven.indexer:indexer-cli:5.1.1 -DoutputDirectory="$dir"
fi
java -jar "$cli" -r "$repo" -i "$dir/work" -d "$repo/.index" -n stub -t full
exec python3 -m http.server "$port" --bind 127.0.0.1 -d "$repo"
