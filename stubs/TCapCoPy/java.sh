#!/bin/sh
# Parte de los sustitutos de los programas de TCapCoPy (image_logo, tcapco_as, image_body), que no
# sirve ningún repositorio: arranca la clase Java del sustituto (primer argumento) con los demás
# argumentos. Usa la máquina Java y el classpath del programa que lo llama (el proceso padre, que es
# TCap), leídos de /proc/<padre>; TCAPCOPY_CLASSPATH sustituye al classpath. Arrancado a mano, usa
# $JAVA_HOME/bin/java (o java) y $CLASSPATH (o ../../target/classes).
clase=$1
shift
padre=$PPID
java=java
[ -n "$JAVA_HOME" ] && java=$JAVA_HOME/bin/java
cp=$TCAPCOPY_CLASSPATH
if [ -r "/proc/$padre/cmdline" ]; then
	exe=$(readlink "/proc/$padre/exe" 2>/dev/null)
	case "$exe" in */java) java=$exe ;; esac
	if [ -z "$cp" ]; then
		# valores de -cp, -classpath, --class-path y -jar, unidos con ':' (también dentro de @ficheros)
		cp=$(tr '\0' '\n' < "/proc/$padre/cmdline" | while IFS= read -r a; do
			case "$a" in
				@*) [ -r "${a#@}" ] && tr -s ' \t\r' '\n' < "${a#@}" | sed 's/^"\(.*\)"$/\1/' ;;
				*) printf '%s\n' "$a" ;;
			esac
		done | awk '
			p == "-cp" || p == "-classpath" || p == "--class-path" || p == "-jar" { r = r (r == "" ? "" : ":") $0 }
			{ p = $0 }
			END { print r }')
	fi
fi
[ -z "$cp" ] && cp=$CLASSPATH
[ -z "$cp" ] && cp=$(dirname "$0")/../../target/classes
exec "$java" -Djava.awt.headless=true -cp "$cp" "$clase" "$@"
