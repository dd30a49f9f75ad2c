package com.midanix.tcap.db.repository;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.db.repository.dto.InterpretarDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomExamenRepository {

    /**
     * Compreba si es razonable la configuración de preguntas indicada.
     *
     * @param manuales      Preguntas seleccionadas manualmente.
     * @param configuracion Configuración de rangos.
     * @param aleatorio     Selección de preguntas aleatoria.
     */
    void comprobarConfiguracion(List<PreguntaFindValue> manuales, List<Rango> configuracion, boolean aleatorio);

    /**
     * Genera una lista con las preguntas seleccionadas aleatoriamente.
     *
     * @param idCurso           ID del curso.
     * @param tipoPregunta      Tipo de pregunta.
     * @param togetherManuales  Lista de preguntas ya seleccionadas manualmente.
     * @param temas             Temas seleccionados.
     * @param rangos            Rangos de selección.
     * @param numero            Número de preguntas a seleccionar.
     * @param fechaMinima       Fecha mínima de publicación para incluir la pregunta.
     * @param ignorarPreseleccionadas Si se debe ignorar a las preguntas anteriormente preseleccionadas.
     * @return Lista con las preguntas seleccionadas.
     * @throws ProcessException Si no hay preguntas suficientes.
     */
    List<PreguntaFindValue> seleccionAleatoria(Long idCurso, TipoPregunta tipoPregunta, List<PreguntaFindValue> togetherManuales,
                                               Set<Tema> temas, List<Rango> rangos, int numero, Date fechaMinima,
                                               boolean ignorarPreseleccionadas) throws ProcessException;

    /**
     * Genera una lista con las preguntas seleccionadas manualmente.
     *
     * @param idCurso         ID del curso.
     * @param tipoPregunta    Tipo de la pregunta.
     * @param temas           Temas seleccionados.
     * @param rangos          Rangos de selección.
     * @param numero          Número de preguntas a seleccionar.
     * @param fechaMinima     Fecha mínima de publicación para incluir la pregunta.
     * @param soloReutilizacion <code>true</code> Preguntas reutilizadas únicamente.
     * @return Lista de preguntas seleccionadas.
     */
    List<PreguntaFindValue> seleccionManual(Long idCurso, TipoPregunta tipoPregunta, Set<Tema> temas, List<Rango> rangos,
                                            int numero, Date fechaMinima, boolean soloReutilizacion);

    /**
     * Genera un examen a partir de sus componentes.
     *
     * @param idCurso             ID del curso.
     * @param nombre              Nombre del examen.
     * @param formula             Fórmula para calcular la nota.
     * @param fecha               Fecha de realización del examen.
     * @param preguntas           Preguntas que componen el modelo.
     * @param configuracion       Configuración de rangos elegidos en la selección.
     * @param numeroVersion       Número de versiones.
     * @param guardarRespuestas   <code>true</code> si se deben guardar las respuestas correctas.
     * @return Nuevo examen.
     */
    @Transactional
    Examen generarExamen(Long idCurso, String nombre, Formula formula, Date fecha,
                         List<PreguntaFindValue> preguntas, List<Rango> configuracion, Integer numeroVersion,
                         final boolean guardarRespuestas);

    /**
     * Obtiene los exámenes ordenados por fecha y código.
     *
     * @param idCurso ID del curso.
     * @param estados Estados de los exámenes.
     * @return Lista de exámenes.
     */
    List<ExamenDto> findExamenes(Long idCurso, EstadoExamen... estados);

    /**
     * Obtiene los exámenes correspondientes al curso y al grupo ordenados por fecha y código.
     *
     * @param idCurso ID del curso.
     * @param idGrupo ID del grupo.
     * @param estados Estados de los exámenes.
     * @return Lista de exámenes.
     */
    List<ExamenDto> findExamenes(Long idCurso, Long idGrupo, EstadoExamen... estados);

    /**
     * Obtiene la lista completa de exámenes ordenados por curso, fecha y código.
     *
     * @param idCurso   ID del curso.
     * @param idGrupo   ID del grupo.
     * @param tipo      Tipo de pregunta.
     * @param estados   Estados de los exámenes.
     * @return Lista de exámenes.
     */
    List<ExamenDto> findExamenes(Long idCurso, Long idGrupo, TipoPregunta tipo, EstadoExamen... estados);

    /**
     * Genera un modelo (preguntas ordenadas según el tipo de mezcla).
     *
     * @param copiarPreguntas Preguntas originales ordenadas por dinámica según código.
     * @param modelo          Modelo a generar.
     * @param mezclarPreguntas  Si se deben mezclar las preguntas.
     * @param mezclarAlternativas       Si se deben mezclar las alternativas.
     * @param mezclarRespuestas Si se deben mezclar las respuestas.
     * @return Lista de preguntas ordenadas.
     */
    List<PreguntaFindValue> generarModelo(Map<Long,PreguntaFindValue> copiarPreguntas, ModeloExamen modelo,
                                          boolean mezclarPreguntas, boolean mezclarAlternativas, boolean mezclarRespuestas);

    /**
     * Obtiene los datos del examen.
     *
     * @param examen    Examen.
     * @return Tabla de resultados.
     */
    String[][] findTablaResultados(Examen examen);

    /**
     * Obtiene las dimensiones de la posición de la hoja de respuestas.
     *
     * @param idExamen  ID del examen.
     * @return Dimensiones.
     */
    Integer [] getDimension(Long idExamen);

    /**
     * Genera una lista con las referencias a las preguntas.
     *
     * @param idCurso       ID del curso.
     * @param copiar        Examen a copiar.
     * @param tipo     Tipo de pregunta.
     * @param modeloUnico   Si se deben extraer preguntas de un modelo único.
     * @return Mapa con las preguntas. La clave es el código y el valor un objeto con las preguntas.
     */
    Map<Long, PreguntaFindValue> findCopiarPreguntas(Long idCurso, Examen copiar, TipoPregunta tipo, boolean modeloUnico);

    /**
     * Prepara los datos para exportar.
     *
     * @param preguntas Preguntas y respuestas del examen.
     * @param modelo    Modelo a exportar o <code>null</code>.
     * @return Lista de datos a exportar.
     */
    List<String[]> exportar(final Map<Long, PreguntaFindValue> preguntas, final ModeloExamen modelo);

    /**
     * Prepara la matriz de datos para exportarlo a Excel.
     *
     * @param datos Matriz original.
     * @return Matriz ampliada.
     */
    Object [][] prepararMatriz(final Object [][] datos);

    /**
     * Ejecuta un programa en Javascript.
     *
     * @param matriz    Matriz de valores.
     * @param codigo    Código en Javascript.
     * @return Valores calculados.
     */
    BigDecimal[] calcularJavaScript(final Object [][] matriz, final String codigo);

    /**
     * Genera las hojas de respuestas.
     *
     * @param tipoId            Tipo de identificación (abiertas/ocultas).
     * @param tipoPlantilla     Plantilla (simple/doble con huecos).
     * @param cabeceraBean      Cabecera a incluir.
     * @param nombre            Nombre de la hoja a generar.
     * @param activos           Campos activos.
     * @param idiomaHoja        Idioma de la hoja de respuestas.
     * @param plantillaPath     Ruta de la plantilla.
     * @param idCurso           ID del curso.
     * @param alumnos           Lista de alumnos con grupo.
     * @param respuestas        Respuestas a corregir.
     * @return Lista de rutas de las hojas generadas
     */
    List<String> generarHojaRespuestas(TipoIdentificacion tipoId, TCapMisc.TipoPlantilla tipoPlantilla,
            CabeceraPlantillaBean cabeceraBean, String nombre, FormatoPlantilla activos, TipoIdiomaHoja idiomaHoja,
            String plantillaPath, Long idCurso, List<AlumnoCursoDto> alumnos, List<String[]> respuestas, Integer x, Integer y,
            Integer xs, Integer ys);

    /**
     * Genera una hoja de identificación.
     *
     * @param titulo            Nombre completo del centro.
     * @param cabecera      Identificación del examen.
     * @param fecha     Fecha de realización.
     * @param activos       Campos activos.
     * @param idioma        Idioma de la hoja de respuestas.
     * @param plantilla       Plantilla.
     * @param preguntas     Respuestas a corregir.
     * @return Lista de rutas de las hojas generadas
     */
    List<String> generarHojaIdentificacion(String titulo, CabeceraPlantillaBean cabecera, String fecha, FormatoPlantilla activos,
            TipoIdiomaHoja idioma, String plantilla, List<String[]> preguntas);

    /**
     * Genera un gráfico de barras.
     *
     * @param titulo    Título del gráfico.
     * @param opcion    Eje de las X.
     * @param series    Eje de las Y.
     * @param multi     <code>true</code> si se genera una sola imagen.
     * @param leyendas  <code>true</code> si se añade la leyenda.
     * @return Número de leyendas.
     */
    int generarBarras(String titulo, String opcion, List<String[]> series, boolean multi, boolean leyendas);

    /**
     * Recalcula la nota de un alumno en un examen.
     *
     * @param examen  Examen.
     * @param idAlumno       Identificador del alumno.
     * @param version ID del modelo.
     *
     *  @return Nota obtenida.
     */
    @Transactional
    Correccion recalcularNota(Examen examen, Long idAlumno, int version);

    /**
     * Desfasa las correcciones asociadas al examen indicado.
     * @param listener Elemento de reporting.
     * @param examen   Examen.
     */
    @Transactional
    void rectificar(ProcessListener<String,?> listener,Examen examen);

    /**
     * Corrige todos los documentos correspondientes al curso.
     *
     * @param listener          Gestor de reporting.
     * @param idCurso           ID del curso.
     * @param directorio        Directorio para grabar ficheros.
     * @param tipoIdentificacion   Activar o desactivar los campos de entrada.
     * @param tipoPlantilla      Plantilla simple o falsos positivos.
     * @param primeraPagina          Página inicial para procesar.
     * @param ultimaPagina             Página final para procesar.
     * @param pInicial          Página inicial para la lectura de campos.
     * @param pFinal            Página final para la lectura de campos.
     * @param formula           Tipo de fórmula a aplicar.
     * @param generarFicheros   <code>true</code> si se generan las hojas de respuestas.
     * @param enviarMails       <code>true</code> si se envían mails a los alumnos con resultados de los exámenes.
     * @param refrescar         <code>true</code> si se corregiran exámenes rectificados.
     * @param sobrescribir      <code>true</code> si se sobreescribe la nota ya evaluada.
     * @return Datos procesados.
     * @throws ProcessException Si el proceso se interrumpe.
     */
    @Transactional
    DatosProceso corregir(ProcessListener<String,?> listener, CursoItemDto idCurso, Examen examen, String directorio,
                          TipoIdentificacion tipoIdentificacion, TCapMisc.TipoPlantilla tipoPlantilla,
                          Integer primeraPagina, Integer ultimaPagina, Integer pInicial, Integer pFinal, Formula formula,
                          boolean generarFicheros, boolean enviarMails, boolean refrescar, boolean sobrescribir)
            throws ProcessException;

    /**
     * Corrige todos los documentos correspondientes a los exámenes de la sesión secundaria.
     *
     * @param listener          Gestor de reporting.
     * @param idCurso           ID del curso.
     * @param directorio        Directorio para grabar ficheros.
     * @param tipoIdentificacion   Activar o desactivar los campos de entrada.
     * @param tipoPlantilla      Plantilla simple o falsos positivos.
     * @param formula           Tipo de fórmula a aplicar.
     * @param generarFicheros   <code>true</code> si se generan las hojas de respuestas.
     * @param enviarMails       <code>true</code> si se envían mails a los alumnos con resultados de los exámenes.
     * @param refrescar         <code>true</code> si se corregiran exámenes rectificados.
     * @param sobrescribir      <code>true</code> si se sobreescribe la nota ya evaluada.
     * @return Datos procesados.
     * @throws ProcessException Si el proceso se interrumpe.
     */
    @Transactional
    DatosProceso corregirSecundario(ProcessListener<String,?> listener, CursoItemDto idCurso, Examen examen, String directorio,
                          TipoIdentificacion tipoIdentificacion, TCapMisc.TipoPlantilla tipoPlantilla, Formula formula,
                          boolean generarFicheros, boolean enviarMails, boolean refrescar, boolean sobrescribir)
            throws ProcessException;

    /**
     * Corrige la nota de una lista de resultados ya evaluada.
     *
     * @param idCurso   ID del curso.
     * @param examen    Examen.
     * @param formula   Fórmula a aplicar.
     * @param recalcular  Si se recalcula la nota.
     * @param resultados  Lista de resultados a evaluar.
     * @return Resultados de la corrección.
     */
    @Transactional
    DatosProceso corregir(CursoItemDto idCurso, Examen examen, Formula formula, boolean recalcular, boolean guardar, List<ExResultado> resultados)
            throws ProcessException;

    /**
     * Borra la nota del examen de un alumno.
     *
     * @param idAlumnoCurso ID del alumno en el curso.
     * @param idExamen      ID del examen.
     */
    @Transactional
    void borrarNotaAlumno(AlumnoCursoId idAlumnoCurso, Long idExamen);

    /**
     * Carga las estadísticas del examen.
     *
     * @param examen Examen.
     * @return Lista de datos estadísticos por preguntas.
     */
    List<ExamenEstadisticasDto> findEstadisticas(Examen examen);

    /**
     * Carga las estadísticas globales del examen.
     *
     * @param id Identificador del curso.
     * @return Lista de datos estadísticos por preguntas.
     */
    List<ExamenEstadisticasDto> findEstadisticaTotal(Long id);

    /**
     * Genera un resumen estadístico de las notas obtenidas en un examen.
     *
     * @param formula Fórmula seleccionada.
     * @return Tabla de datos.
     */
    List<CustomExamenRepositoryImpl.Estadistica> findEstadisticaResumen(Formula formula);

    /**
     * Carga la corrección del alumno indicado.
     *
     * @param idAlumnoCurso ID del alumno en el curso.
     * @return Corrección del alumno.
     */
    Correccion findCorreccion(Long idAlumnoCurso);

    /**
     * Genera un preview de la hoja de respuesta para imprimir.
     *
     * @param idAlumnoCurso ID del curso que referencia al alumno.
     * @param examen        Examen.
     * @param some          Etiquetas.
     * @param nota          Nota obtenida.
     * @param version       ID del formato.
     * @return Fichero generado.
     */
    File previsualizarHojaRespuesta(Long idAlumnoCurso, Examen examen, Long some, BigDecimal nota, int version, boolean comprimir);

    /**
     * Envía las notas de los alumnos en un examen.
     *
     * @param listener    Gestor de reporting.
     * @param idCurso     ID del curso.
     * @param examen      Examen.
     * @param lista       Lista recibida.
     * @param adjuntos    <code>true</code> si se adjunta la hoja de respuestas.
     * @return Lista de notas.
     */
    List<AlumnoNotaDto> enviarCorreo(ProcessListener<String,?> listener, Long idCurso, Examen examen, List<AlumnoNotaDto> lista, boolean adjuntos);

    /**
     * Genera una lista con todos los ficheros del examen.
     *
     * @param examen    Examen.
     * @param some      IDS de alumnos.
     * @param firmados  <code>true</code> si los documentos incluyen firma.
     * @return Ficheros generados.
     */
    List<File> getFicherosCorreccion(final Examen examen, final List<Long> some, boolean firmados) throws IOException;

    /**
     * Finaliza un examen.
     *
     * @param examen Examen a guardar.
     * @param estado Estado.
     */
    @Transactional
    void finalizar(final Examen examen, final EstadoExamen estado);

    /**
     * Exporta las notas a Excel.
     *
     * @param idCurso Curso afectado.
     * @param examen  Examen a exportar.
     * @param path    Ruta del fichero Excel para las notas.
     * @param anuladas  <code>true</code> si las notas anuladas computan en 0.
     */
    void exportarNotasXls(CursoItemDto idCurso, Examen examen, String path, boolean anuladas);

    /**
     * Importa las notas desde un fichero Excel.
     *
     * @param examen ID del examen.
     * @param path   Ruta del fichero.
     * @param lista  Datos a importar (opcional).
     */
    @Transactional
    void importarNotasXls(Long examen, String path, List<AlumnoNotaDto> lista);

    /**
     * Interpreta una encuesta.
     *
     * @return  Lista de datos a interpretar.
     */
    List<InterpretarDto> interpretarEncuesta(int dir, int cabecera, String paginaFinal, boolean ruta, boolean primera);

    /**
     * Interpreta un formulario,
     *
     * @param intentos      Número de intentos.
     * @param primera       Primera página del formulario.
     * @param ruta          Ruta del fichero Excel de datos.
     * @param hoja          Hoja seleccionada.
     * @param activo        Campos activos.
     * @param escalado      Escala de la imagen.
     * @return  <code>true</code> si el proceso termina con éxito.
     */
    boolean interpretarFormulario(int intentos, int primera, String ruta, String hoja, TipoIdentificacion activo,
            boolean manchado, boolean escalado);

    /**
     * Exporta los datos estadísticos a Excel.
     *
     * @param archivos Lista de datos a exportar.
     * @param titulo   Título del documento.
     * @param path     Nombre destino.
     * @throws Exception Si no se puede generar el fichero.
     */
    void generarEstadisticas(CursoItemDto idCurso, Examen examen, Formula formula, String[][] archivos, String titulo, String path) throws Exception;

    /**
     * Borra todas las preguntas de un examen.
     *
     * @param idExamen ID del examen.
     */
    @Transactional
    void borrarPreguntasEnExamen(Long idExamen);

    /**
     * Borra las notas de un examen.
     *
     * @param idExamen ID del examen.
     */
    @Transactional
    void borrarNotas(Long idExamen);

    /**
     * Genera una prueba a partir de los datos recibidos.
     *
     * @param idCurso       ID del curso.
     * @param nombre        Nombre de la prueba.
     * @param fecha         Fecha real.
     * @param numero        Número de versiones.
     * @param palabra       Configuración (matriz).
     * @param formula       Fórmula de cálculo.
     *
     * @return Examen generado.
     */
    @Transactional
    Examen generarPruebaMatriz(Long idCurso, String nombre, Date fecha, Integer numero, String palabra, Formula formula);
}
