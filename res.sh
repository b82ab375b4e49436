#!/usr/bin/env bash
# Run by Maven: unpacks the AARs in target/aar into target/classes, links the resources with aapt and compiles
# the R classes; makes the key pair of the stand-in licence server (stubs/).
set -euo pipefail
t=target
mkdir -p $t/classes $t/gen
res=(-S src/main/res) pkgs=()
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/telg.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
[ -f $t/stub.jks ] || keytool -genkeypair -keystore $t/stub.jks -storepass changeit -alias stub -keyalg RSA \
    -dname CN=www.church-site.example -ext SAN=dns:www.church-site.example -validity 30
