#!/usr/bin/env bash
# Compila con red (Maven y npm bajan lo que falta) y corre las pruebas sin red, en un
# espacio de red propio cuyas únicas direcciones son 127.0.0.1 y 10.77.0.1: detectar
# barre el /24 local y no debe tocar una red real. Hace falta ser root.
# Los argumentos van al mvn de adentro (p. ej. -Dtest=EjemploApp para el ejemplo).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
unshare -n bash -c 'ip link set lo up && ip link add v0 type veth peer name v1 &&
  ip addr add 10.77.0.1/24 dev v0 && ip link set v0 up && ip link set v1 up &&
  exec mvn -o -B "$@" test' mvn "$@"
