/*
 * Sustituye al lector de hojas escaneadas de la plantilla secundaria tcap_tmc (TCapTmc/tcap_tmc.exe
 * y sus bibliotecas), que no sirve ningún repositorio. Código propio: no reconoce marcas en las
 * imágenes; lee lo marcado en cada hoja del fichero de texto que la acompaña (formato en
 * HojaEscaneada) y escribe los ficheros que leen ProcessExam.runFileReader y
 * DatosProceso.cargarSecundario, con los registros de ProcessExam. Lo arranca
 * stubs/TCapTmc/tcap_tmc.jar (ProcessExam lo renombra a .exe mientras se ejecuta).
 */
package tcapcopy;

import com.midanix.base.tool.FileMisc;
import com.midanix.tcap.gui.tools.exam.ProcessExam;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Argumentos por posición, los de ProcessExam.runTCapTmc: 0 opción, 1 plantilla, 2 formato, 3
 * carpeta de la sesión, 4 nombre de la sesión, 5 saludo, 6 modo, 7 carpeta escaneada, 8 carpeta del
 * programa, 9 fichero de errores, 10 cabecera, 11 carpeta de salida, 12 tipo de respuesta y los
 * demás (imágenes del idioma y parámetros fijos), que no se usan. Lee de la sesión
 * ({@code <3><4>.ses}) el número de preguntas y de respuestas y escribe:
 * <ul>
 * <li>{@code <3><4>.dat}: "DATCAT" y un registro TResul por hoja reconocida: modelo, identificador
 * (en el DNI y en el nombre, que es el que usa la corrección), fichero y marcas.</li>
 * <li>el fichero de errores (ISO-8859-1): fecha (dd-MM-yyyy), hora (HH:mm), segundos, hojas
 * interpretadas, hojas no interpretadas y, por cada una de estas, su fichero y el mensaje.</li>
 * </ul>
 * Solo la opción 1 (reconocimiento) hace algo.
 */
public final class TCapTmc {

	private static final String LETRAS = "ABCDE";

	private TCapTmc() {
	}

	public static void main(final String[] args) {
		Hoja.ejecutar("tcap_tmc", TCapTmc::run, args);
	}

	private static void run(final String[] args) throws Exception {
		if (args.length < 13) {
			throw new IllegalArgumentException("Faltan argumentos: " + args.length);
		}
		if (!String.valueOf(ProcessExam.OPCION_RECONOCIMIENTO).equals(args[0])) {
			return;
		}
		final long inicio = System.currentTimeMillis();
		final String sesion = args[3] + args[4];
		final ProcessExam.TSes ses = new ProcessExam.TSes();
		try (FileInputStream entrada = new FileInputStream(sesion + ".ses")) {
			ses.read(entrada);
		}
		final FileMisc misc = FileMisc.getInstance();
		final int preguntas = Math.min(ProcessExam.NPREG, misc.reverse((int) ses.preg.get()));
		final int respuestas = Math.min(LETRAS.length(), misc.reverse((int) ses.resp.get()));
		final String letras = LETRAS.substring(0, respuestas);

		final List<HojaEscaneada> hojas = HojaEscaneada.leerCarpeta(args[7]);
		int interpretadas = 0;
		try (OutputStream dat = new FileOutputStream(sesion + ".dat")) {
			dat.write("DATCAT".getBytes(StandardCharsets.US_ASCII));
			for (final HojaEscaneada hoja : hojas) {
				if (hoja.reconocida) {
					registro(hoja, preguntas, letras).write(dat);
					interpretadas++;
				}
			}
		}
		final Date fin = new Date();
		try (PrintWriter log = new PrintWriter(args[9], StandardCharsets.ISO_8859_1)) {
			log.println(new SimpleDateFormat("dd-MM-yyyy").format(fin));
			log.println(new SimpleDateFormat("HH:mm").format(fin));
			log.println((fin.getTime() - inicio) / 1000);
			log.println(interpretadas);
			log.println(hojas.size() - interpretadas);
			for (final HojaEscaneada hoja : hojas) {
				if (!hoja.reconocida) {
					log.println(hoja.imagen.getPath());
					log.println("No se pudo reconocer la imagen.");
				}
			}
		}
		System.out.println("tcap_tmc: " + interpretadas + " hojas leídas de " + args[7]);
	}

	private static ProcessExam.TResul registro(final HojaEscaneada hoja, final int preguntas, final String letras) {
		final FileMisc misc = FileMisc.getInstance();
		final ProcessExam.TResul r = new ProcessExam.TResul();
		r.exam.tipo.set((short) hoja.modelo);
		r.exam.rec.set((short) 1);
		r.exam.dni.rec.set((short) (hoja.identificador.isEmpty() ? 0 : 1));
		r.exam.dni.dni.set(hoja.identificador);
		r.exam.nombre.rec.set((short) 1);
		r.exam.nombre.nom[0].set("");
		r.exam.nombre.nom[1].set(hoja.identificador);
		r.exam.test.rec.set((short) 1);
		r.exam.test.preg.set(misc.reverse(preguntas));
		r.exam.test.resp.set(misc.reverse(letras.length()));
		for (int p = 0; p < preguntas; p++) {
			final String marcadas = hoja.respuesta(p, letras);
			for (int i = 0; i < marcadas.length(); i++) {
				r.exam.test.tst[letras.indexOf(marcadas.charAt(i))][p].set((short) 1);
			}
		}
		final byte[] nombre = hoja.imagen.getPath().getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < Math.min(nombre.length, r.nf.length - 1); i++) {
			r.nf[i].set((short) (nombre[i] & 0xFF));
		}
		r.nota.set(misc.reverse(0d));
		return r;
	}
}
