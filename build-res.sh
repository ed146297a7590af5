#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R and the
# resource apk with Debian's aapt, and points Robolectric at that apk.
set -e
t=target; mkdir -p $t/classes/com/android/tools $t/gen $t/aar-x
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  rm -rf $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'; fi
  if [ -d $d/res ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/gen -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
