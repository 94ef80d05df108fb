#!/bin/sh
# Run by Maven in generate-sources: puts the classes of the AARs in android-aars.txt into target/classes
# and makes their R classes and the resources apk with Debian's aapt, for kotlinc and Robolectric.
set -e
t=$PWD/target; mkdir -p $t/aar $t/classes $t/r $t/test-classes/com/android/tools
x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
deps=$(sed "s#\(.*\):\(.*\):\(.*\)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>aar</type>$x</dependency>#" android-aars.txt)
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>$deps</dependencies></project>" >$t/aars.xml
mvn -q -f $t/aars.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$t/aar
res= pkgs=
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] || continue
  find $d/res -path '*/values*/*.xml' | xargs -r sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' -e '/android:lStar/d'
  res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk $res -J $t/r -F $t/resources.ap_ --extra-packages ${pkgs#:}
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.ebmapapp\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets $t/resources.ap_ >$t/test-classes/com/android/tools/test_config.properties
