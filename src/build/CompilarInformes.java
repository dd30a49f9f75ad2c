import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRCompiler;

/**
 * Compila los informes de TCap: cada src/main/jasper/&lt;Nombre&gt;.jrxml (formato JasperReports 7)
 * pasa a &lt;destino&gt;/&lt;Nombre&gt;.jasper, que el programa carga como /jasper/&lt;Nombre&gt;.jasper.
 * Se ejecuta con el lanzador de código fuente de Java y el classpath de compilación (las expresiones
 * usan clases del programa, que deben estar ya compiladas):
 *
 * <pre>
 * java -cp &lt;classpath&gt; src/build/CompilarInformes.java src/main/jasper target/classes/jasper
 * </pre>
 *
 * Solo se compilan los informes cuyo .jasper no existe o es más antiguo que su .jrxml. Si algún
 * informe no compila, termina con código 1.
 */
public class CompilarInformes {

	public static void main(final String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Uso: java CompilarInformes.java <carpeta jrxml> <carpeta jasper>");
			System.exit(2);
		}
		final File origen = new File(args[0]);
		final File destino = new File(args[1]);
		// listFiles returns null when the folder is missing or is not a directory. The filter
		// keeps only .jrxml names.
		final File[] informes = origen.listFiles((carpeta, nombre) -> nombre.endsWith(".jrxml"));
		if (informes == null) {
			System.err.println("No existe la carpeta " + origen);
			System.exit(2);
		}
		// Sorted so reports compile, and fail, in the same name order on every run.
		Arrays.sort(informes);
		destino.mkdirs();
		// Carpeta propia para los .java de las expresiones: en la compartida se pisarían los de otra
		// compilación simultánea de los mismos informes (el nombre depende solo del contenido).
		final File temporal = Files.createTempDirectory("informes").toFile();
		DefaultJasperReportsContext.getInstance().setProperty(JRCompiler.COMPILER_TEMP_DIR, temporal.getPath());
		int compilados = 0;
		int errores = 0;
		for (final File jrxml : informes) {
			// The anchored pattern replaces only the final extension: Ventas.jrxml becomes
			// Ventas.jasper.
			final File jasper = new File(destino, jrxml.getName().replaceFirst("\\.jrxml$", ".jasper"));
			// A missing .jasper has lastModified 0, so it is always compiled. Equal timestamps
			// also recompile.
			if (jasper.lastModified() > jrxml.lastModified()) {
				continue;
			}
			try {
				JasperCompileManager.compileReportToFile(jrxml.getPath(), jasper.getPath());
				compilados++;
			} catch (final JRException | RuntimeException e) {
				errores++;
				System.err.println("Error al compilar " + jrxml.getName() + ": " + e.getMessage());
			}
		}
		temporal.delete();
		System.out.println("Informes compilados: " + compilados + " de " + informes.length + " en " + destino
				+ (errores > 0 ? " (" + errores + " con errores)" : ""));
		if (errores > 0) {
			System.exit(1);
		}
	}
}
