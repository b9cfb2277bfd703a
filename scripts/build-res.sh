#!/bin/bash
# Builds the resource table into $1/app.ap_ with Debian's aapt. Every resource keeps the id that the
# committed R.java gives it: public.xml (and the id declarations) are generated from R.java for the
# resources present in src/main/res.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
rjava=src/main/java/com/qualeto/android/SITE/app_aC9ER2Nl/R.java
rm -rf "$out/res" && mkdir -p "$out" && cp -r src/main/res "$out/res"
# "type name id" for every resource of R.java
awk '/public static final class/ { type = $5 }
	type != "styleable" && /public static final int/ { gsub(/;/, ""); printf "%s %s 0x%x\n", type, $5, $7 }' \
	"$rjava" > "$out/r.txt"
# "type name" for every resource present
{
	for dir in "$out"/res/*/; do
		type=$(basename "$dir"); type=${type%%-*}
		[ "$type" = values ] && continue
		for f in "$dir"*; do n=$(basename "$f"); echo "$type ${n%%.*}"; done
	done
	cat "$out"/res/values*/*.xml | tr '\n' ' ' | grep -o '<[a-z-]* name="[^"]*"' | sed 's/<string-array/<array/; s/<integer-array/<array/; s/<declare-styleable .*//' |
		sed -n 's/^<\(string\|color\|dimen\|array\|integer\|bool\|style\|attr\|drawable\|plurals\) name="\([^"]*\)"$/\1 \2/p'
	grep -rhoE '@\+id/[A-Za-z0-9_]+' "$out"/res | sed 's|@+id/|id |'
	awk '$1 == "id" { print $1, $2 }' "$out/r.txt"
} | sort -u > "$out/present.txt"
missing=$(join -v1 <(sed 's/ /:/' "$out/present.txt" | sort) <(awk '{ print $1 ":" $2 }' "$out/r.txt" | sort) || true)
if [ -n "$missing" ]; then echo "resources not in R.java: $missing" >&2; exit 1; fi
{
	echo '<?xml version="1.0" encoding="utf-8"?>'
	echo '<resources>'
	awk '$1 == "id" { printf "\t<item type=\"id\" name=\"%s\"/>\n", $2 }' "$out/r.txt"
	echo '</resources>'
} > "$out/res/values/generated_ids.xml"
{
	echo '<?xml version="1.0" encoding="utf-8"?>'
	echo '<resources>'
	awk 'NR == FNR { present[$1 " " $2] = 1; next }
		($1 " " $2) in present { printf "\t<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }' "$out/present.txt" "$out/r.txt"
	echo '</resources>'
} > "$out/res/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S "$out/res" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_"
