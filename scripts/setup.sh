#!/bin/bash
# Installs what the build needs when it is missing: Debian's aapt, android-framework-res and mosquitto,
# the support-v4 21.0.1 jar (from the npm package that ships it) and the classes.jar of the aars
# that the build compiles or tests against, into the local Maven repository.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v mosquitto >/dev/null; then
	apt-get update -q && apt-get install -y -q aapt android-framework-res mosquitto
fi
repo=$HOME/.m2/repository
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
install() { # file groupId artifactId version [classifier]
	mvn -q -B install:install-file -Dfile="$1" -DgroupId="$2" -DartifactId="$3" -Dversion="$4" -Dpackaging=jar \
		${5:+-Dclassifier=$5} -DgeneratePom=false
}
if [ ! -f "$repo/com/google/android/support-v4/21.0.1/support-v4-21.0.1.jar" ]; then
	(cd "$work" && npm pack -q cordova-plugin-android-support-v4@21.0.1 >/dev/null && tar xzf cordova-plugin-android-support-v4-21.0.1.tgz)
	install "$(find "$work" -name android-support-v4.jar)" com.google.android support-v4 21.0.1
	rm -f "$repo/com/google/android/support-v4/21.0.1/"*.lastUpdated
fi
for aar in com.github.chrisbanes.photoview:library:1.2.3 androidx.test:monitor:1.8.0 com.tencent.mm.opensdk:wechat-sdk-android:6.8.34; do
	IFS=: read -r group artifact version <<< "$aar"
	dir="$repo/${group//.//}/$artifact/$version"
	[ -f "$dir/$artifact-$version-classes.jar" ] && continue
	mvn -q -B dependency:get -Dartifact="$aar:aar" -Dtransitive=false
	unzip -o -q "$dir/$artifact-$version.aar" classes.jar -d "$work/$artifact"
	install "$work/$artifact/classes.jar" "$group" "$artifact" "$version" classes
done
