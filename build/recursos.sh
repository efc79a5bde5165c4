#!/usr/bin/env bash
# Paso de la compilación (lo llama pom.xml en generate-sources): abre los AAR que
# copió maven-dependency-plugin, deja sus clases en target/classes (las de prueba
# en target/test-classes) y hace con el aapt de Debian el R de cada paquete y el
# APK de recursos que lee Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
marco=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/abiertos" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/abiertos"

abrir() { # $1: carpeta de AAR, $2: destino de sus clases
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/abiertos/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 10 no lee el <id name="x"/> de aapt2: mismo sentido como <item type="id"/>.
      find "$d/res" -name '*.xml' -path '*values*' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      # android:lStar no existe en el API 29 del framework-res de Debian.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      origenes+=(-S "$d/res")
      paquetes+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}

origenes=()
paquetes=(com.getcapacitor.android)
abrir "$t/aar/main" "$t/classes"
abrir "$t/aar/test" "$t/test-classes"

extra=$(IFS=:; echo "${paquetes[*]}")
[ -d src/main/res ] && origenes=(-S src/main/res "${origenes[@]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${origenes[@]}" -S "$cap/res" \
  -A "$cap/assets" -I "$marco" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/recursos.ap_"

# El estilo ColorStateListItem de androidx.core sin lStar: su índice es el de android:lStar.
r=$t/generated-sources/r/androidx/core/R.java
sed -i -E 's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' "$r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/recursos.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixdalin.impresion
PROPS
