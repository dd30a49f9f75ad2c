package com.midanix.tcap.db.repository;

import com.midanix.base.annotation.AnnotationsUtil;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.exception.RestrictionException;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.AplDecimalField;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.entity.RespuestaEnExamen;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.CentroImagen;
import com.midanix.tcap.db.entity.image.CorreccionImagen;
import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagen;
import com.midanix.tcap.db.entity.image.RespuestaEnExamenImagen;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.db.repository.dto.InterpretarDto;
import com.midanix.tcap.db.repository.dto.NotaCorregirDto;
import com.midanix.tcap.db.repository.dto.NotaExportarDto;
import com.midanix.tcap.db.repository.dto.PreguntaCargarDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenCopiarDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenDto;
import com.midanix.tcap.db.type.Configuracion;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.excel.TCapXls;
import com.midanix.tcap.excel.beans.TCapNotaExamen;
import com.midanix.tcap.excel.beans.TCapNotaExamenData;
import com.midanix.tcap.excel.beans.TCapNotaExamenHead;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapMisc.FormatoAlumno;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.GenerarHojaBarras;
import com.midanix.tcap.gui.tools.ImportExporter;
import com.midanix.tcap.gui.tools.MailUtilities;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.RespuestaFindValue;
import com.midanix.tcap.gui.tools.exam.ExLogoParams;
import com.midanix.tcap.gui.tools.exam.ExParams;
import com.midanix.tcap.gui.tools.exam.ExResultado;
import com.midanix.tcap.gui.tools.exam.ExSheetParams;
import com.midanix.tcap.gui.tools.exam.ProcessExam;
import com.midanix.tcap.gui.tools.exam.RunImageLogo;
import com.midanix.tcap.gui.tools.exam.RunTCapAs;
import com.midanix.tcap.gui.tools.exam.RunTCapCo;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JEditorPane;
import javax.validation.constraints.DecimalMax;

import lombok.Getter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class CustomExamenRepositoryImpl implements CustomExamenRepository {

  @PersistenceContext
  private EntityManager entityManager;

  @Autowired
  private AlumnoRepository alumnoRepository;

  @Autowired
  private AlumnoCursoRepository alumnoCursoRepository;

  @Autowired
  private CentroRepository centroRepository;

  @Autowired
  private CursoRepository cursoRepository;

  @Autowired
  private NotaRepository notaRepository;

  private final int INI_ALUMNOS = 3;
  private final int INI_PREGUNTAS = 7;

  private final int RESPUESTAS_TOTAL = 0;
  private final int RESPUESTAS_NUMERO = 1;

  // Numeración de columnas para exportar a Excel
  private final int NOTA_ID = 0;
  private final int ID = 1;
  private final int NOMBRE = 2;
  private final int ACIERTOS = 3;
  private final int FALLOS = 4;
  private final int BLANCOS = 5;
  private final int NOTA = 6;
  private final int PREGUNTAS = 7;

  /**
   * Permite la selección aleatoria de las preguntas.
   * 
   * @param idAsignatura  El identificador de la asignatura.
   * @param tipo          El tipo de pregunta.
   * @param selec         LIsta auxiliar de preguntas.
   * @param temas         Lista de temas seleccionados en el filtro.
   * @param rangos        Lista de intervalos de preguntas.
   * @param maxRespuesta  Número máximo de respuestas.
   * @param fechaOmitir   Fecha de omisión de examen.
   * @param dificultad    true si se ha seleccionado barajar por dificultad.
   * @return  el listado de preguntas.
   * @throws ProcessException
   */
  @Override
  public List<PreguntaFindValue> seleccionAleatoria(Long idAsignatura, TipoPregunta tipo,
                                                    List<PreguntaFindValue> selec, Set<Tema> temas, List<Rango> rangos, int maxRespuesta, Date fechaOmitir, boolean dificultad) throws ProcessException {
    // The result starts with the previously selected questions. Random picks are appended after
    // them, and picks are not removed again if a later range fails.
    List<PreguntaFindValue> lista = new ArrayList<>(selec);
    List<PreguntaFindValue> listaNoValidas = new ArrayList<>();
    Set<Long> ids = new HashSet<>();
    Random r = new Random();
    comprobarConfiguracion(selec, rangos, false);
    List<PreguntaFindValue> preguntas = findPreguntasExamen(idAsignatura, tipo, temas, rangos, maxRespuesta, fechaOmitir,
        dificultad, false);
    // For TEST, only questions with exactly one correct answer stay eligible. The count comes from
    // marcarPreguntasTestInvalidas, which runs inside findPreguntasExamen.
    if (tipo == TipoPregunta.TEST) { // Se descartan las preguntas sin respuesta correcta o con varias
      for (PreguntaFindValue pfv : preguntas) {
        if (pfv.getCorrectas() == 0 || pfv.getCorrectas() > 1) {
          listaNoValidas.add(pfv);
        }
      }
      preguntas.removeAll(listaNoValidas);
    }
    for (Rango cfg : rangos) {
      int numPreguntas = 0;
      // The questions are sorted by selection value, so a range maps to a contiguous run from
      // inicio to inicio + fin. fin is the width minus one. For example, a range spanning indices
      // 4 to 9 gives inicio 4 and fin 5.
      int inicio = getIndice(preguntas, cfg.getMinimo(), false);
      int fin = getIndice(preguntas, cfg.getMaximo(), true) - inicio;
      // The request is rejected if the range has fewer eligible questions than it asks for. When
      // the counts match exactly in difficulty mode, the whole range is taken without random
      // draws.
      if (cfg.getCantidad() > 0 && fin + 1 < cfg.getCantidad()) { // Error
        throw new ProcessException(Misc.getBundle(
            dificultad ? "ExamenRepository.error.aleatorioDificultad" : "ExamenRepository.error.aleatorioTemas"));
      } else if (cfg.getCantidad() == fin + 1 && dificultad) { // Selecciona todas
        for (int i = inicio; i < inicio + fin + 1; i++) {
          PreguntaFindValue preguntaAux = preguntas.get(i);
          // The order is set to the current time plus an offset, so that questions picked later
          // sort after earlier ones when the exam is built.
          preguntaAux.setOrden(new Date().getTime() + i);
          lista.add(preguntaAux);
          Collections.shuffle(lista);
        }
      } else {
        for (PreguntaFindValue pfv : selec) { // Inicializa con las previamente seleccionadas
          if ((pfv.getSeleccion() != null
              && (pfv.getSeleccion() == null || pfv.getSeleccion() < cfg.getMinimo() || pfv.getSeleccion() > cfg
                  .getMaximo()))) {
            continue;
          }
          // The ids set is shared across all ranges. A question picked for one range is never
          // drawn again for another.
          if (ids.add(pfv.getId())) { // Se añaden inicialmente para evitar repetidos
            numPreguntas++;
          }
        }
        // comprobar goes down on every draw. Once it reaches zero, each repeated draw rescans the
        // range for any unused id. If one is found, the counter resets to 100.
        int comprobar = 100;
        while (numPreguntas < cfg.getCantidad()) {
          int aux = inicio + r.nextInt(fin + 1);
          if (!ids.contains(preguntas.get(aux).getId())) {
            PreguntaFindValue preguntaAux = preguntas.get(aux);
            preguntaAux.setOrden(new Date().getTime() + lista.size());
            ids.add(preguntaAux.getId());
            lista.add(preguntaAux);
            comprobar--;
            numPreguntas++;
          } else if (--comprobar <= 0) {
            // In difficulty mode the loop keeps drawing without any exhaustion check.
            if (dificultad) {
              continue;
            }
            for (int i = inicio; i < inicio + fin + 1; i++) {
              PreguntaFindValue preguntaAux = preguntas.get(i);
              if (!ids.contains(preguntaAux.getId())) {
                comprobar = 100;
                break;
              }
            }
            if (comprobar <= 0) {
              throw new ProcessException(getErrorNoPreguntas(cfg));
            }
          }
        }
      }
    }
    return lista;
  }

  /**
   * Comprueba que la configuración es correcta y se pueden seleccionar todas las preguntas necesarias.
   * 
   * @param selec   LIsta auxiliar de preguntas.
   * @param composicion   El listado de configuraciones.
   * @param examen  true si el método lo llama el objeto PanelSeleccionManual.
   */
  @Override
  public void comprobarConfiguracion(List<PreguntaFindValue> selec, List<Rango> composicion, boolean examen) {
    // restantes starts at the requested amount and drops by one for every preselected question
    // whose selection value falls in the range. Each question counts against the first range that
    // matches.
    for (Rango rango : composicion) {
      rango.setRestantes(rango.getCantidad());
    }
    for (PreguntaFindValue pfv : selec) {
      for (Rango rango : composicion) {
        if (pfv.getSeleccion() >= rango.getMinimo() && pfv.getSeleccion() <= rango.getMaximo()) {
          rango.setRestantes(rango.getRestantes() - 1);
          break;
        }
      }
    }
    int total = 0;
    for (Rango rango : composicion) {
      // In exam mode every range must be filled exactly, so the remaining counts must add up to
      // zero. Otherwise a range fails only when it has more preselected questions than it asked
      // for.
      if (examen) {
        total += rango.getRestantes();
      } else if (rango.getRestantes() < 0) {
        throw new ProcessException(getErrorNoPreguntas(rango));
      }
    }
    if (examen && total != 0) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.comprobarConfiguracion"));
    }
  }

  /**
   * Obtiene las preguntas correspondientes al rango.
   * 
   * @param idAsignatura  El identificador de la asignatura.
   * @param tipo          El tipo de pregunta.
   * @param temas         Temas seleccionados.
   * @param rangos        Lista de intervalos de preguntas.
   * @param maxRespuesta  Número máximo de respuestas.
   * @param fechaOmitir   Fecha de omisión de examen.
   * @param dificultad    true si se ha seleccionado barajar por dificultad.
   * @param manual        true si se ha seleccionado seleccion manual.
   * @return el listado de preguntas.
   * @throws ProcessException
   */
  private List<PreguntaFindValue> findPreguntasExamen(Long idAsignatura, TipoPregunta tipo, Set<Tema> temas,
                                                      List<Rango> rangos, int maxRespuesta, Date fechaOmitir, boolean dificultad, boolean manual) throws ProcessException {
    List<PreguntaEnExamenDto> dtos;
    Set<Integer> dificultades = new HashSet<>();
    Set<Long> idTemas = new HashSet<>();
    LinkedHashMap<Long, PreguntaFindValue> preguntas = new LinkedHashMap<>();
    // In difficulty mode the range bounds are difficulty values and every topic is used. Otherwise
    // the bounds are zero-based chapter indices, so chapter c belongs to a range when c - 1 is
    // inside its bounds.
    if (dificultad) {
      for (Tema tem : temas) {
        idTemas.add(tem.getId());
      }
      for (Rango rango : rangos) {
        for (int i = rango.getMinimo(); i <= rango.getMaximo(); i++) {
          dificultades.add(i);
        }
      }
    } else {
      for (Tema tem : temas) {
        for (Rango rango : rangos) {
          if (tem.getCapitulo() >= rango.getMinimo() + 1 && tem.getCapitulo() <= rango.getMaximo() + 1) {
            idTemas.add(tem.getId());
          }
        }
      }
      // When ranges are chapters, every difficulty from 0 to 9 is accepted.
      Collections.addAll(dificultades, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
    }
    if (idTemas.size() == 0 || dificultades.size() == 0) {
      return new ArrayList<>();
    }

    // The right join keeps questions that were never used in an exam. Their count of exam uses is
    // 0 and their last exam date is null.
    dtos = entityManager.createQuery(
        "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenDto ("
            + "\n      p.id, p.cuestion, p.dificultad, t.capitulo, COUNT(DISTINCT x.id), COUNT(DISTINCT r.id), MAX(e.fecha))"
            + "\n      FROM PreguntaEnExamen x" + "\nRIGHT JOIN x.pregunta p" + "\n LEFT JOIN x.examen e"
            + "\nINNER JOIN p.temas s" + "\nINNER JOIN s.tema t" + "\n LEFT JOIN p.respuestas r"
            + "\n     WHERE p.dificultad IN :dificultades" + "\n       AND t.id IN :idTemas"
            + "\n       AND p.tipo = :tipo" + "\n  GROUP BY p.id, p.cuestion, p.dificultad, t.capitulo"
            + "\n    HAVING COUNT(DISTINCT r.id) <= :maxRespuestas\n", PreguntaEnExamenDto.class)
        .setParameter("dificultades", dificultades).setParameter("idTemas", idTemas).setParameter("tipo", tipo)
        .setParameter("maxRespuestas", Long.valueOf(maxRespuesta)).getResultList();
    for (PreguntaEnExamenDto dto : dtos) {
      // A question is kept if it was never used or if its last use is not after fechaOmitir.
      // Questions used after that date are left out.
      if (dto.getFecha() == null || fechaOmitir == null || MiscBase.compare(TCapMisc.toDate(dto.getFecha()), fechaOmitir) <= 0) {
        preguntas.put(dto.getId(), new PreguntaFindValue().convert(dto));
      }
    }
    // When the query found questions but the date filter removed them all, a date-specific error
    // is raised instead of returning an empty list.
    if (preguntas.size() == 0 && dtos.size() != 0) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.fechaOmitir"));
    }
    cargarPreguntas(idAsignatura, preguntas, tipo);
    return ordenarPreguntas(new ArrayList<>(preguntas.values()), dificultad, manual);
  }

  /**
   * Obtiene el índice del rango corrrepondiente.
   * 
   * @param preguntas
   * @param valor
   * @param max
   * @return  el índice del rango.
   */
  private int getIndice(List<PreguntaFindValue> preguntas, int valor, boolean max) {
    // With max set, the search looks for the first value above valor and returns the index just
    // before it. Without max, it returns the first index at or above valor. If no element
    // qualifies, the last index is returned in both cases.
    if (max) {
      valor++;
    }
    for (int i = 0; i < preguntas.size(); i++) {
      if (preguntas.get(i).getSeleccion() >= valor) {
        return max ? i - 1 : i;
      }
    }
    return preguntas.size() - 1;
  }

  /**
   * Obtiene el mensaje de error.
   * 
   * @param rango
   * @return el mensaje.
   */
  private String getErrorNoPreguntas(Rango rango) {
    // The range bounds are zero-based internally, so one is added before showing them to the user.
    return Misc.getBundle("ExamenRepository.error.noPreguntas", rango.getCantidad().toString(), Integer.toString(rango
        .getMinimo() + 1), Integer.toString(rango.getMaximo() + 1));
  }

  /**
   * Carga las preguntas.
   * 
   * @param idAsignatura
   * @param preguntas
   * @param tipo
   */
  private void cargarPreguntas(Long idAsignatura, Map<Long, PreguntaFindValue> preguntas, TipoPregunta tipo) {
    if (preguntas.size() > 0) {
      List<Tuple> tuples = entityManager.createQuery(
          "    SELECT p.id as id, e.nombre as nombre" + "\n      FROM Pregunta p" + "\nINNER JOIN p.etiquetas e"
              + "\n     WHERE p.id IN :ids\n", Tuple.class)
          .setParameter("ids", preguntas.keySet()).getResultList();
      for (Tuple tuple : tuples) {
        PreguntaFindValue aux = preguntas.get(tuple.get("id"));
        if (aux == null) {
          continue;
        }
        // Tag names are joined with single spaces into one string per question.
        if (aux.getEtiquetas() == null) {
          aux.setEtiquetas((String) tuple.get("nombre"));
        } else {
          aux.setEtiquetas(aux.getEtiquetas() + " " + (String) tuple.get("nombre"));
        }
      }
      // Chapters are collected only for topics of the given subject. A question linked to several
      // chapters gets them all, in order, in a TreeSet.
      tuples = entityManager.createQuery("    SELECT p.id as id, t.capitulo as capitulo" + "\n      FROM Pregunta p"
          + "\nINNER JOIN p.temas s" + "\nINNER JOIN s.tema t" + "\nINNER JOIN t.curso k" + "\nINNER JOIN k.asignatura a"
          + "\n     WHERE p.id IN :ids" + "\n       AND a.id = :idAsignatura\n", Tuple.class)
          .setParameter("ids", preguntas.keySet()).setParameter("idAsignatura", idAsignatura).getResultList();
      for (Tuple tuple : tuples) {
        PreguntaFindValue aux = preguntas.get(tuple.get("id"));
        if (aux == null) {
          continue;
        }
        Set<Integer> capitulos = aux.getCapitulos();
        if (capitulos == null) {
          capitulos = new TreeSet<>();
        }
        capitulos.add((Integer) tuple.get("capitulo"));
        aux.setCapitulos(capitulos);
      }
    }
    if (tipo == TipoPregunta.TEST) {
      marcarPreguntasTestInvalidas(preguntas.values());
    }
  }

  /**
   * Guarda en cada pregunta el número de respuestas correctas, para descartar las de tipo test con varias
   * respuestas correctas o ninguna.
   * 
   * @param lista Lista de preguntas seleccionadas.
   */
  private void marcarPreguntasTestInvalidas(Collection<PreguntaFindValue> lista) {
    List<Tuple> tuples = entityManager.createQuery("  SELECT r.pregunta.id as preguntaId, COUNT(r) as correctas"
        + "\n    FROM Respuesta r" + "\n   WHERE r.correcta = 'T'" + "\n     AND r.pregunta.id IN :ids"
        + "\nGROUP BY r.pregunta.id\n", Tuple.class)
        .setParameter("ids", lista.stream().map(PreguntaFindValue::getId).collect(Collectors.toList())).getResultList();
    for (PreguntaFindValue pfv : lista) {
      pfv.setCorrectas(0);
      for (Tuple tuple : tuples) {
        if (pfv.getId().equals(tuple.get("preguntaId"))) {
          pfv.setCorrectas((int) (long) tuple.get("correctas"));
          break;
        }
      }
    }
  }

  /**
   * Ordena el listado de preguntas.
   * 
   * @param preguntas Lista de preguntas seleccionadas.
   * @param dificultad  true si se ha seleccionado barajar por dificultad.
   * @param manual
   * @return la lista ordenada.
   */
  private List<PreguntaFindValue> ordenarPreguntas(List<PreguntaFindValue> preguntas, boolean dificultad, boolean manual) {
    List<PreguntaFindValue> lista = new ArrayList<>();
    if (dificultad) {
      for (PreguntaFindValue pfv : preguntas) {
        pfv.setSeleccion(pfv.getDificultad());
        lista.add(pfv);
      }
    } else {
      // In automatic chapter mode, a question is copied once for each chapter it belongs to. Each
      // copy takes that chapter as its selection value, so it can be drawn from any of its chapter
      // ranges.
      for (PreguntaFindValue pfv : preguntas) {
        if (manual) {
          // Manual mode keeps one entry per question and uses its primary chapter.
          pfv.setSeleccion(pfv.getCapitulo() - 1);
          lista.add(pfv);
        } else {
          if (pfv.getCapitulos() != null) {
            for (Integer capitulo : pfv.getCapitulos()) {
              PreguntaFindValue aux = new PreguntaFindValue();
              aux.setId(pfv.getId());
              aux.setCuestion(pfv.getCuestion());
              aux.setSeleccion(capitulo - 1);
              aux.setExamenes(pfv.getExamenes());
              aux.setCapitulo(capitulo);
              aux.setCorrectas(pfv.getCorrectas());
              aux.setDificultad(pfv.getDificultad());
              aux.setNumRespuestas(pfv.getNumRespuestas());
              aux.setEtiquetas(pfv.getEtiquetas());
              aux.setCapitulos(pfv.getCapitulos());
              lista.add(aux);
            }
          }
        }
      }
    }
    Collections.sort(lista, (p1, p2) -> MiscBase.compare(p1.getSeleccion(), p2.getSeleccion()));
    return lista;
  }

  /**
   * Selección manual.
   * 
   * @param idAsignatura  El identificador de la asignatura.
   * @param tipo          El tipo de pregunta.
   * @param temas         Temas seleccionados.
   * @param rangos        Lista de intervalos de preguntas.
   * @param maxRespuesta  Número máximo de respuestas
   * @param fechaOmitir   Fecha de omisión de examen.
   * @param dificultad    true si se ha seleccionado barajar por dificultad.
   * @return la lista corrrespondeinte.
   * @throws ProcessException
   */
  @Override
  public List<PreguntaFindValue> seleccionManual(Long idAsignatura, TipoPregunta tipo, Set<Tema> temas,
                                                 List<Rango> rangos, int maxRespuesta, Date fechaOmitir, boolean dificultad) throws ProcessException {
    List<PreguntaFindValue> preguntas = findPreguntasExamen(idAsignatura, tipo, temas, rangos, maxRespuesta, fechaOmitir,
        dificultad, true);
    // The LinkedHashSet keeps each question once even if it matches several ranges or chapters,
    // and keeps the order of the ranges.
    LinkedHashSet<PreguntaFindValue> set = new LinkedHashSet<>();
    if (rangos.isEmpty()) {
      return preguntas;
    }
    for (Rango rango : rangos) {
      for (PreguntaFindValue pfv : preguntas) {
        if (dificultad) {
          if (pfv.getDificultad() >= rango.getMinimo() && pfv.getDificultad() <= rango.getMaximo()) {
            set.add(pfv);
          }
        } else {
          for (Integer capitulo : pfv.getCapitulos()) {
            if (capitulo - 1 >= rango.getMinimo() && capitulo - 1 <= rango.getMaximo()) {
              set.add(pfv);
            }
          }
        }
      }
    }
    return new ArrayList<>(set);
  }

  /**
   * Procedimiento para guardar en base de datos el examen y sus preguntas.
   * 
   * @param idCurso     El identificador del curso.
   * @param formula     Fórmula.
   * @param fecha       Fecha del examen.
   * @param preguntas   Listado de preguntas.
   * @param modelos     Número de modelos.
   * @param barajarTemas  true si se ha seleccionado barajar por temas.
   * @param rangos      Intervalos de preguntas
   */
  @Override
  @Transactional
  public Examen generarExamen(Long idCurso, String descripcion, Formula formula, Date fecha,
                              List<PreguntaFindValue> preguntas, List<Rango> rangos, Integer modelos, boolean barajarTemas) {
    // The exam is persisted before its questions, so that each PreguntaEnExamen can refer to an
    // exam that is already managed.
    Examen examen = Examen.builder().descripcion(descripcion).fecha(TCapMisc.toLocalDate(fecha)).curso(Curso.builder()
        .id(idCurso).build()).build();
    examen.addFormula(formula);
    entityManager.persist(examen);
    List<PreguntaEnExamen> lista = cargarPreguntas(examen, preguntas);
    guardarPreguntas(examen, lista);
    distribuirPreguntas(examen, lista, rangos, modelos, barajarTemas);
    return examen;
  }

  /**
   * Carga las preguntas
   * 
   * @param examen
   * @param preguntas   Listado de preguntas.
   * @return
   * @throws ProcessException
   */
  private List<PreguntaEnExamen> cargarPreguntas(Examen examen, List<PreguntaFindValue> preguntas)
      throws ProcessException {
    Set<Long> ids = new HashSet<>();
    Map<Long, PreguntaEnExamen> hPreguntas = new Hashtable<>();
    PreguntaEnExamen pre;
    for (PreguntaFindValue pfv : preguntas) {
      ids.add(pfv.getId());
    }
    List<PreguntaCargarDto> dtos = entityManager.createQuery(
        "   SELECT new com.midanix.tcap.db.repository.dto.PreguntaCargarDto ("
            + "\n     p.id, p.cuestion, p.barajar, p.latex, p.tipo, i.imagen, i.original, r.orden, r.texto, r.correcta,\n     r.latex, m.imagen, m.original)"
            + "\n     FROM Pregunta p" + "\nLEFT JOIN p.imagen i" + "\nLEFT JOIN p.respuestas r"
            + "\nLEFT JOIN r.imagen m" + "\n    WHERE p.id IN :ids\n", PreguntaCargarDto.class)
        .setParameter("ids", ids).getResultList();
    for (PreguntaCargarDto dto : dtos) {
      // The query returns one row per answer. The first row of a question creates its
      // PreguntaEnExamen and later rows only add answers. The answer's original order is kept as
      // its comparable value.
      if ((pre = hPreguntas.get(dto.getId())) == null) {
        pre = PreguntaEnExamen.builder().cuestion(dto.getCuestion()).barajar(dto.isBarajar()).latex(dto.isLatex())
            .tipo(dto.getTipo()).examen(examen).pregunta(Pregunta.builder().id(dto.getId()).build()).build();
        if (dto.getImagen() != null) {
          pre.addImagen(new PreguntaEnExamenImagen(dto.getImagen()));
        }
        hPreguntas.put(dto.getId(), pre);
      }
      RespuestaEnExamen res = RespuestaEnExamen.builder().texto(dto.getTextoRespuesta()).correcta(dto
          .isCorrectaRespuesta()).latex(dto.isLatexRespuesta()).preguntaEnExamen(pre).comparable(String.valueOf(dto
              .getOrdenRespuesta())).build();
      if (dto.getImagenRespuesta() != null) {
        res.addImagen(new RespuestaEnExamenImagen(dto.getImagenRespuesta()));
      }
      pre.addRespuestaEnExamen(res);
    }
    for (PreguntaFindValue pfv : preguntas) {
      if ((pre = hPreguntas.get(pfv.getId())) != null) {
        // Adding 100 to the order gives the question its sort key. The key is compared as a
        // string, so the numbers sort correctly only while they have the same number of digits.
        pre.setComparable(String.valueOf(100L + pfv.getOrden()));
      }
    }
    // Every requested id must produce a question. A question with no rows in the query causes a
    // configuration error.
    if (ids.size() != hPreguntas.size()) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.configuracion"));
    }
    List<PreguntaEnExamen> lista = new ArrayList<>(hPreguntas.values());
    Collections.sort(lista);
    return lista;
  }

  /**
   * Cagar las preguntas en la base de datos.
   * 
   * @param examen
   * @param preguntas   Listado de preguntas.
   * @return            Listado de preguntas.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  private List<PreguntaEnExamen> guardarPreguntas(Examen examen, List<PreguntaEnExamen> preguntas) {
    for (PreguntaEnExamen p : preguntas) {
      p.setExamen(examen);
      entityManager.persist(p);
    }
    return preguntas;
  }

  /**
   * Distribuye las preguntas
   * 
   * @param examen        Examen
   * @param preguntas     Listado de preguntas.
   * @param rangos        Intervalo de preguntas
   * @param modelos       Número de modelos
   * @param barajarTemas  true si se ha seleccionado barajar por temas.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  private void distribuirPreguntas(Examen examen, List<PreguntaEnExamen> preguntas, List<Rango> rangos, Integer modelos,
                                   boolean barajarTemas) {
    // When shuffling by topic, ranges take consecutive blocks of the shuffled list, so a range's
    // questions no longer match its topics.
    if (barajarTemas) {
      Collections.shuffle(preguntas);
    } else {
      Collections.sort(preguntas);
    }
    // Model codes start at 1 and each model gets its own shuffle. The sublists are views of the
    // shared list, so each model is shuffled starting from the order the previous model left.
    for (Integer m = 1; m <= modelos; m++) {
      Configuracion cfg = new Configuracion(preguntas.size());
      int cantidad = 0;
      for (Rango rango : rangos) {
        // Ranges are laid out back to back in list order. Their amounts must add up to no more
        // than the number of questions, or subList throws.
        List<PreguntaEnExamen> aux = preguntas.subList(cantidad, cantidad + rango.getCantidad());
        if (rango.isBarajarPreguntas()) {
          Collections.shuffle(aux);
        }
        for (int i = 0; i < aux.size(); i++) {
          List<RespuestaEnExamen> respuestas = new ArrayList<>(aux.get(i).getRespuestasOrdenadas());
          // Answers are shuffled only when both the range and the question allow it. Otherwise
          // they keep their stored order.
          if (rango.isBarajarRespuestas() && aux.get(i).isBarajar()) {
            Collections.shuffle(respuestas);
          } else {
            Collections.sort(respuestas);
          }
          Long[] ids = new Long[respuestas.size()];
          for (int j = 0; j < respuestas.size(); j++) {
            ids[j] = respuestas.get(j).getId();
          }
          cfg.setPregunta(cantidad + i, aux.get(i).getId(), ids);
        }
        cantidad += rango.getCantidad();
      }
      ModeloExamen modelo = ModeloExamen.builder().examen(examen).codigo(m).configuracion(cfg).build();
      entityManager.persist(modelo);
    }
  }

  /**
   * @see #findExamenes(Long, Long, TipoPregunta, EstadoExamen...)
   */
  @Override
  public List<ExamenDto> findExamenes(Long idAsignatura, EstadoExamen... estado) {
    return findExamenes(idAsignatura, null, null, estado);
  }

  /**
   * @see #findExamenes(Long, Long, TipoPregunta, EstadoExamen...)
   */
  @Override
  public List<ExamenDto> findExamenes(Long idAsignatura, Long idCurso, EstadoExamen... estado) {
    return findExamenes(idAsignatura, idCurso, null, estado);
  }

  /**
   * Obtiene los exámenes por asignatura
   * 
   * @param idAsignatura  El identificador de la asignatura.
   * @param idCurso       El identificador del curso.
   * @param tipo          El tipo de pregunta.
   * @param estado        Estado del examen.
   * @return el listado de exámenes.
   */
  @Override
  public List<ExamenDto> findExamenes(Long idAsignatura, Long idCurso, TipoPregunta tipo, EstadoExamen... estado) {
    List<ExamenDto> dtos = entityManager.createQuery(
        "   SELECT new com.midanix.tcap.db.repository.dto.ExamenDto (" + "\n     e.id, e.descripcion, e.fecha, e.estado, k.id, k.codigo)"
            + "\n     FROM Examen e" + "\nRIGHT JOIN e.curso k" + "\nRIGHT JOIN k.asignatura a"
            + "\n    WHERE (:idCurso IS NULL OR k.id = :idCurso)"
            + "\n      AND (:idAsignatura IS NULL OR a.id = :idAsignatura)" + "\n      AND e.estado IN :estados"
            + "\n ORDER BY e.fecha DESC, e.id DESC\n", ExamenDto.class).setParameter("idCurso", idCurso)
        .setParameter("idAsignatura", idAsignatura)
        .setParameter("estados", Arrays.asList(estado.length > 0 ? estado : EstadoExamen.values()))
        .getResultList();
    if (tipo == null) {
      return dtos;
    }
    // An exam appears in this result only if it has at least one PreguntaEnExamen. That presence
    // alone separates TEST exams from DESARROLLO ones.
    List<Tuple> tuples = entityManager.createQuery("  SELECT x.examen.id as examenId" + "\n    FROM PreguntaEnExamen x"
        + "\n   WHERE x.examen.id IN :ids" + "\nGROUP BY x.examen.id, x.tipo\n", Tuple.class).setParameter("ids",
            dtos.stream().map(ExamenDto::getId).collect(Collectors.toList())).getResultList();
    List<ExamenDto> lista = new ArrayList<>();
    for (ExamenDto dto : dtos) {
      boolean existe = tuples.stream().anyMatch(t -> t.get("examenId").equals(dto.getId()));
      if (TipoPregunta.TEST.equals(tipo) && existe || TipoPregunta.DESARROLLO.equals(tipo) && !existe) {
        lista.add(dto);
      }
    }
    return lista;
  }

  /**
   * Obtiene la lista de preguntas de un modelo.
   * 
   * @param hPreguntas
   * @param modelo
   * @param rectificar
   * @param negrita
   * @param dobleColumna
   * @return la lista de preguntas.
   */
  @Override
  public List<PreguntaFindValue> generarModelo(Map<Long, PreguntaFindValue> hPreguntas, ModeloExamen modelo,
                                               boolean rectificar, boolean negrita, boolean dobleColumna) {
    if (!TCapMisc.isTipoTest(modelo.getExamen().getEstado())) {
      throw new InfrastructureException("El examen no es de tipo TEST");
    }
    List<PreguntaFindValue> lista = new ArrayList<>();
    Configuracion cfg = modelo.getConfiguracion();
    for (int i = 0; i < cfg.getPreguntas().length; i++) {
      PreguntaFindValue aux = new PreguntaFindValue();
      PreguntaFindValue pfv = hPreguntas.get(cfg.getPreguntas()[i]);
      aux.setId(pfv.getId());
      aux.setNumPregunta(i + 1);
      aux.setPregunta(pfv.getCuestion());
      aux.setInvalida(pfv.isInvalida());
      // "#onlyImage" as the question text means the item shows only its image, so no text is set.
      if ("#onlyImage".equals(pfv.getCuestion())) { // Flag de imagen
        aux.setCuestion(null);
      } else if (!rectificar && pfv.isLatex()) {
        // If the LaTeX cannot be rendered as SVG, the question falls back to formatted plain text.
        // Answer LaTeX has no such fallback.
        try {
          aux.setFormulaSvg(pfv.getCuestion(), dobleColumna ? TCapMisc.Banda.PREGUNTA_DOBLE : TCapMisc.Banda.PREGUNTA_NORMAL);
        } catch (Exception e) {
          aux.setCuestion(TCapMisc.formatCuestion(pfv.getCuestion(), negrita, null));
        }
      } else {
        aux.setCuestion(TCapMisc.formatCuestion(pfv.getCuestion(), negrita, null));
      }
      if (pfv.getImagen() != null) {
        if (rectificar) {
          aux.setImagen(pfv.getImagen());
        } else {
          aux.setImagen(FileMisc.adapt(pfv.getImagen(), UserData.getInstance().getResolucion(), dobleColumna
              ? TCapMisc.Banda.PREGUNTA_DOBLE.ancho : TCapMisc.Banda.PREGUNTA_NORMAL.ancho, true));
        }
      }
      lista.add(aux);
      // Answers are lettered from 'a' in the order stored in the model's configuration.
      Character letra = 'a';
      for (Long id : cfg.getRespuestas(i)) {
        aux = new PreguntaFindValue();
        aux.setId(pfv.getId());
        aux.setLetra(String.valueOf(letra++));
        RespuestaFindValue respuesta = pfv.getRespuestas().get(id);
        if (respuesta == null) {
          throw new InfrastructureException(Misc.getBundle("ExamenRepository.error.textoRespuesta", pfv.getCuestion()));
        }
        if ("#onlyImage".equals(respuesta.getTexto())) { // Flag de imagen
          aux.setCuestion(null);
        } else if (!rectificar && respuesta.isLatex()) {
          aux.setFormulaSvg(respuesta.getTexto(), dobleColumna ? TCapMisc.Banda.RESPUESTA_DOBLE
              : TCapMisc.Banda.RESPUESTA_NORMAL);
        } else {
          aux.setRespuesta(respuesta.getTexto());
        }
        if (respuesta.getImagen() != null) {
          if (rectificar) {
            aux.setImagen(respuesta.getImagen());
          } else {
            aux.setImagen(FileMisc.adapt(respuesta.getImagen(), UserData.getInstance().getResolucion(), dobleColumna
                ? TCapMisc.Banda.RESPUESTA_DOBLE.ancho : TCapMisc.Banda.RESPUESTA_NORMAL.ancho, false));
          }
        }
        lista.add(aux);
      }
    }
    return lista;
  }

  /**
   * @see #getDimension(Long)
   * @see #getPlantilla(Examen, int, int)
   */
  @Override
  public String[][] findTablaResultados(Examen examen) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] matriz = getPlantilla(examen, dim[0], dim[1]);
    // Index 0 of the template is unused and model 1 always exists. The scan therefore starts at
    // index 2 and stops at the first model whose cells are all null. Because of that, modelos ends
    // as one past the last active model.
    int modelos = 2; // La primera columna de las respuestas empieza en 2
    int anulada = 0;
    boolean activa;
    do {
      activa = false;
      for (Boolean[] preg : matriz[modelos]) {
        for (Boolean res : preg) {
          if (res != null) { // La columna está activa
            activa = true;
            break;
          }
        }
        if (activa) {
          break;
        }
      }
      if (!activa) {
        break;
      }
      modelos++;
    } while (modelos < matriz.length);
    // Column 0 of the result is left unfilled. Columns 1 to modelos - 1 hold the answer letters of
    // each model.
    String[][] resultados = new String[dim[0]][modelos];
    for (int m = 1; m < modelos; m++) {
      for (int p = 0; p < dim[0]; p++) {
        String aux = "";
        anulada = 0;
        for (int r = 0; r < dim[1]; r++) {
          if (matriz[m][p][r] == null) {
            anulada++;
            if (aux.length() > 0) {
              aux = aux + ", ";
            }
            // The answer position is turned into a letter, with 0 as 'a'. Voided options are
            // prefixed with '*'. For example, a voided third option shows as "*c".
            aux = aux + "*" + (char) (97 + r);
          } else if (matriz[m][p][r]) {
            if (aux.length() > 0) {
              aux = aux + ", ";
            }
            aux = aux + (char) (97 + r);
          }
        }
        // If every position in the row is null, the question is shown with the "invalidated"
        // label. That includes positions beyond the question's real answer count.
        if (anulada == dim[1]) {
          resultados[p][m] = Misc.getBundle("TablaResultados.invalidada");
        } else {
          resultados[p][m] = aux;
        }
      }
    }
    return resultados;
  }

  /**
   * Obtiene un matriz con las dimensiones de nº de preguntas x nº de respuestas.
   * 
   * @param idExamen  El identificador del examen.
   * @return  la matriz.
   */
  @Override
  public Integer[] getDimension(Long idExamen) {
    // The size is questions x the largest answer count among them. Both come from grouping answers
    // per question in the exam. A question with no answers is not counted by the inner join.
    Integer max = 0;
    Integer contador = 0;
    List<Long> tuples = entityManager.createQuery(
        "    SELECT COUNT(x)" + "\n      FROM PreguntaEnExamen x" + "\nINNER JOIN x.respuestas r"
            + "\n     WHERE x.examen.id = :idExamen" + "\n  GROUP BY x.id\n", Long.class).setParameter("idExamen", idExamen)
        .getResultList();
    for (Long respuestas : tuples) {
      if (max < respuestas) {
        max = respuestas.intValue();
      }
      contador++;
    }
    return new Integer[] { contador, max };
  }

  /**
   * Obtiene un matriz donde se identifica la respuesta correcta.
   * 
   * @param examen    Examen.
   * @param preguntas Nº de preguntas.
   * @param respuestas  Nº de respuestas.
   * @return            la matriz
   */
  private Boolean[][][] getPlantilla(Examen examen, int preguntas, int respuestas) {
    List<Long> correctas = new ArrayList<>();
    List<Long> invalidas = new ArrayList<>();
    List<Tuple> tuples = entityManager.createQuery(
        "    SELECT r.id as id, r.correcta as correcta, r.invalida as invalida" + "\n      FROM PreguntaEnExamen x"
            + "\nINNER JOIN x.respuestas r" + "\n     WHERE x.examen.id = :idExamen\n", Tuple.class).setParameter("idExamen", examen.getId()).getResultList();
    for (Tuple tuple : tuples) {
      // A voided answer is recorded only as voided, even if it is also marked correct. That is why
      // the template cell stays null rather than true.
      if (MiscBase.equals(tuple.get("invalida"), true)) {
        invalidas.add((long) tuple.get("id")); // La anulada se comprueba antes que la correcta
      } else if (MiscBase.equals(tuple.get("correcta"), true)) {
        correctas.add((long) tuple.get("id"));
      }
    }
    // The first dimension is fixed at 10 and indexed by the model code, so model codes must stay
    // below 10. Index 0 is never filled by a model numbered from 1.
    Boolean[][][] matriz = new Boolean[10][preguntas][respuestas];
    for (ModeloExamen modelo : examen.getModelos()) {
      for (int i = 0; i < preguntas; i++) {
        Long[] aux = modelo.getConfiguracion().getRespuestas(i);
        for (int j = 0; j < aux.length; j++) {
          // The cell is true for a correct answer and false for a wrong one. It stays null for a
          // voided answer or for any position beyond the model's answer count.
          if (correctas.contains(aux[j])) { // Respuesta correcta
            matriz[modelo.getCodigo()][i][j] = true;
          } else if (!invalidas.contains(aux[j])) { // Respuesta incorrecta; las anuladas quedan a null
            matriz[modelo.getCodigo()][i][j] = false;
          }
        }
      }
    }
    return matriz;
  }

  private Boolean[][] getInvalidada(Examen examen, int preguntas) {
    List<Long> invalidas = new ArrayList<>();
    List<Tuple> tuples = entityManager.createQuery(
        "    SELECT r.id as id, x.invalida as invalida" + "\n      FROM PreguntaEnExamen x" + "\nINNER JOIN x.respuestas r"
            + "\n     WHERE x.examen.id = :idExamen\n", Tuple.class).setParameter("idExamen", examen.getId()).getResultList();
    for (Tuple tuple : tuples) {
      if (MiscBase.equals(tuple.get("invalida"), true)) {
        invalidas.add((long) tuple.get("id"));
      }
    }
    // For each question the flag ends up as the voided state of its last answer id. That gives a
    // per-question flag as long as the voided state is shared by all answers of the question.
    Boolean[][] matriz = new Boolean[10][preguntas];
    for (ModeloExamen mod : examen.getModelos()) {
      for (int i = 0; i < preguntas; i++) {
        for (Long id : mod.getConfiguracion().getRespuestas(i)) {
          matriz[mod.getCodigo()][i] = invalidas.contains(id);
        }
      }
    }
    return matriz;
  }

  /**
   * Copia las preguntas según la opción especificada.
   * 
   * @param idAsignatura  El identificador de la asignatura.
   * @param examen        El examen.
   * @param tipo          El tipo de pregunta.
   * @param duplicar      true si se ha seleccionado la opción 'Duplicar preguntas de este exámen en uno nuevo'.
   * @return
   */
  @Override
  public Map<Long, PreguntaFindValue> findCopiarPreguntas(Long idAsignatura, Examen examen, TipoPregunta tipo, boolean duplicar) {
    List<PreguntaEnExamenCopiarDto> dtos;
    // The question order is taken from the first model the iterator returns.
    Configuracion cfg = examen.getModelos().iterator().next().getConfiguracion();
    Map<Long, PreguntaFindValue> preguntas = new Hashtable<>();
    dtos = entityManager.createQuery(
        "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenCopiarDto ("
            + "\n      p.id, p.cuestion, p.dificultad, COUNT(DISTINCT xx.id), COUNT(DISTINCT r.id), x.id)"
            + "\n      FROM PreguntaEnExamen x" + "\nINNER JOIN x.pregunta p" + "\nINNER JOIN p.respuestas r"
            + "\nINNER JOIN x.examen e, PreguntaEnExamen xx" + "\n     WHERE e.id = :idExamen" + "\n       AND xx.pregunta = x.pregunta"
            + "\n  GROUP BY x.id, p.id, p.cuestion, p.dificultad" + "\n  ORDER BY x.id\n", PreguntaEnExamenCopiarDto.class).setParameter("idExamen", examen.getId()).getResultList();
    for (PreguntaEnExamenCopiarDto dto : dtos) {
      PreguntaFindValue pregunta = new PreguntaFindValue().convert(dto);
      if (!duplicar) {
        // Unless duplicating, the exam itself is taken out of the usage count, because the copy
        // replaces it. A count of 1 becomes null.
        if (pregunta.getExamenes() == 1) { // No hace falta actualizar el número de exámenes
          pregunta.setExamenes(null);
        } else {
          pregunta.setExamenes(pregunta.getExamenes() - 1);
        }
      }
      for (int i = 0; i < cfg.getPreguntas().length; i++) {
        if (pregunta.getIdAnterior().equals(cfg.getPreguntas()[i])) {
          pregunta.setOrden(Long.valueOf(i));
          break;
        }
      }
      preguntas.put(pregunta.getId(), pregunta);
    }
    cargarPreguntas(idAsignatura, preguntas, tipo);
    return preguntas;
  }

  /**
   * Exporta el modelo con todas sus respuestas, marcando la correcta con '=' y el resto con '~'.
   * 
   * @param hPreguntas
   * @param modelo
   * @return
   */
  @Override
  public List<String[]> exportar(Map<Long, PreguntaFindValue> hPreguntas, ModeloExamen modelo) {
    List<String[]> datosExportacion = new ArrayList<>();
    List<String> linea = new ArrayList<>();
    Configuracion cfg = modelo.getConfiguracion();
    for (int i = 0; i < cfg.getPreguntas().length; i++) {
      PreguntaFindValue preFv = hPreguntas.get(cfg.getPreguntas()[i]);
      linea.add(getTextoLatex(preFv.getCuestion(), preFv.isLatex()));
      linea.add("");
      linea.add("");
      for (Long id : cfg.getRespuestas(i)) {
        RespuestaFindValue resFv = preFv.getRespuestas().get(id);
        // A correct answer is prefixed with '=' and any other answer with '~'. Two empty columns
        // follow the question text.
        linea.add((resFv.isCorrecta() ? "=" : "~") + getTextoLatex(resFv.getTexto(), resFv.isLatex()));
      }
      datosExportacion.add(linea.toArray(new String[0]));
      linea.clear();
    }
    return datosExportacion;
  }

  /**
   * Obtiene el texto en formato LaTeX
   * 
   * @param texto
   * @param latex
   * @return  el texto LaTeX.
   */
  private String getTextoLatex(String texto, Boolean latex) {
    return latex ? ImportExporter.ES_LATEX + texto : texto;
  }

  /**
   * Prepara la matriz para la corrección.
   * 
   * @param valores
   * @return  la matriz.
   */
  @Override
  public Object[][] prepararMatriz(Object[][] valores) {
    // Row 0 of valores is a mask of Booleans that marks which columns to keep. The kept columns
    // are copied in order, starting at INI_PREGUNTAS (7), so the result matches the column layout
    // calcularJavaScript expects.
    int m = valores.length;
    int n = 0;
    for (int i = 0; i < valores[0].length; i++) {
      if ((Boolean) valores[0][i]) {
        n++;
      }
    }
    // Row 0 of the result stays all null, and so do columns 0 to 6 of every row. Only
    // mask-selected columns are filled.
    Object[][] datos = new Object[m][n + INI_PREGUNTAS];
    for (int i = 1; i < m; i++) {
      int k = INI_PREGUNTAS;
      // j runs over the full width of valores, so every selected column is copied, wherever it is.
      for (int j = 0; j < valores[0].length; j++) {
        if ((Boolean) valores[0][j]) {
          // An empty cell becomes null, so the script reads it as unanswered instead of failing.
          datos[i][k++] = "".equals(valores[i][j]) ? null : valores[i][j];
        }
      }
    }
    return datos;
  }

  /**
   * Realiza la corrección de las notas.
   * 
   * @param datos
   * @param formula
   * @return  un array de notas.
   */
  @Override
  public BigDecimal[] calcularJavaScript(Object[][] datos, String formula) {
    // The first three rows of datos are headers (row 1 holds the answer counts, row 2 the correct
    // counts), so only length - 3 rows are students. The first seven columns are fixed fields, so
    // the question count is width - 7. For example, a 10 x 27 matrix gives 7 students and 20
    // questions.
    BigDecimal[] notas = new BigDecimal[datos.length - 3];
    // The formula text becomes the body of a JavaScript function calcular(). The matrix is then
    // declared as global arrays RESPUESTAS, CORRECTAS, MATRIZ and NOTAS. The formula must read
    // those names and write one grade per student into NOTAS.
    String js = "";
    js += "function calcular() {";
    js += formula;
    js += "}";
    js += Misc.buildString("var ALUMNOS = ", datos.length - 3, ";");
    js += Misc.buildString("var PREGUNTAS = ", datos[0].length - 7, ";");
    js += "var RESPUESTAS = new Array (PREGUNTAS);";
    js += "var CORRECTAS = new Array (PREGUNTAS);";
    js += "var NOTAS = new Array (ALUMNOS);";
    js += "var MATRIZ = new Array (ALUMNOS);";
    js += "var i, j;";
    js += "for (i = 0; i < MATRIZ.length; ++i) MATRIZ [i] = new Array (PREGUNTAS);";
    // Row 0 is skipped because prepararMatriz leaves it empty. Row 1 fills RESPUESTAS, row 2 fills
    // CORRECTAS, and rows from 3 on fill MATRIZ with the student index shifted by 3.
    for (int i = 1; i < datos.length; i++) {
      for (int j = 7; j < datos[0].length; j++) {
        if (i == 1) {
          js += Misc.buildString("RESPUESTAS [", j - 7, "] = ", datos[i][j], ";");
        } else if (i == 2) {
          js += Misc.buildString("CORRECTAS [", j - 7, "] = ", datos[i][j], ";");
        } else {
          js += Misc.buildString("MATRIZ [", i - 3, "][", j - 7, "] = ", datos[i][j], ";");
        }
      }
    }
    js += "calcular();";
    try {
      // The engine is looked up by the name "graal.js". If no engine is registered under that
      // name, getEngineByName returns null and the eval below fails.
      ScriptEngine engine = new ScriptEngineManager().getEngineByName("graal.js");
      engine.eval(js);
      for (int i = 0; i < notas.length; i++) {
        Object aux = engine.eval("NOTAS[" + i + "]");
        // A NaN result from the script is kept as a null grade, not converted. Every other value
        // is parsed from its text form and rounded half-up to three decimals. For example, 6.66666
        // becomes 6.667.
        if (aux.equals(Double.NaN)) {
          notas[i] = null;
        } else {
          notas[i] = new BigDecimal(aux.toString()).setScale(3, RoundingMode.HALF_UP);
        }
      }
      return notas;
    } catch (ScriptException e) {
      e.printStackTrace();
      throw new InfrastructureException(e);
    }
  }

  /**
   * Genera la hoja de respuestas con todas sus configuraciones.
   * 
   * @param tipo          Tipo de identificador.
   * @param tipoPlantilla Tipo de plantilla.
   * @param cabecera      Datos de la cabecera.
   * @param logo          Logotipo
   * @param formato       Formato de plantilla.
   * @param idioma
   * @param ruta          Ruta del fichero.
   * @param idCurso       El identificador del curso.
   * @param dtos
   * @param datos         Datos de los alumnos para el código de barras.
   * @param preguntas     Nº preguntas
   * @param respuestas    Nº respuestas
   * @param columnas      Nº columnas
   * @param preguntasColumna  Nº de preguntas por columna
   * @return
   */
  @Override
  public List<String> generarHojaRespuestas(TipoIdentificacion tipo, TipoPlantilla tipoPlantilla,
                                            CabeceraPlantillaBean cabecera, String logo, FormatoPlantilla formato, TipoIdiomaHoja idioma, String ruta, Long idCurso,
                                            List<AlumnoCursoDto> dtos, List<String[]> datos, Integer preguntas, Integer respuestas, Integer columnas,
                                            Integer preguntasColumna) {
    List<String> ficheros = new ArrayList<>();
    // The JPEG work file is named after the output path by swapping its PDF extension.
    String hoja = ruta.replace(FormatoPlantilla.PDF.getExtension(), FormatoPlantilla.JPEG.getExtension());
    generarCabecera(tipoPlantilla.getPlantilla(tipo, idioma.toValue()), cabecera, logo, hoja, formato, tipoPlantilla
        .isHojaAmpliada());
    if (preguntas != 0) {
      generarHojaDinamica(hoja, preguntas, respuestas, columnas, preguntasColumna);
    }
    if (tipo == TipoIdentificacion.CODIGO_BARRAS) {
      if (datos != null) {
        ficheros = new GenerarHojaBarras().generar(Paths.get(ruta).getFileName().toString(), hoja, datos, true);
        // Once the barcode pages are generated, the intermediate sheet is deleted.
        new File(hoja).delete();
      } else if (idCurso != null) {
        List<String[]> aux = new ArrayList<>();
        if (dtos == null) {
          dtos = alumnoCursoRepository.findAlumnos(idCurso);
        }
        for (AlumnoCursoDto dto : dtos) {
          aux.add(new String[] { dto.getIdentificador().toString(), dto.getNombreCompleto() });
        }
        ficheros = new GenerarHojaBarras().generar(Paths.get(ruta).getFileName().toString(), hoja, aux, true);
        new File(hoja).delete();
      } else {
        ficheros.add(hoja);
      }
    } else {
      ficheros.add(hoja);
    }
    if (formato == FormatoPlantilla.PDF && ficheros.size() > 0) {
      return convertirPdf(ficheros, ruta);
    } else {
      return ficheros;
    }
  }

  /**
   * Genera la cabecera de la hoja de respuestas
   * 
   * @param plantilla
   * @param cabecera
   * @param logo
   * @param hoja
   * @param formato
   * @param isHojaAmpliada
   */
  private void generarCabecera(String plantilla, CabeceraPlantillaBean cabecera, String logo, String hoja, FormatoPlantilla formato,
                               boolean isHojaAmpliada) {
    // Header font sizes are multiplied by 2.27 and rounded half-up before being passed to
    // RunImageLogo. For example, size 12 becomes 27.
    final double FACTOR = 2.27;
    RunImageLogo imageLogo = new RunImageLogo();
    ExLogoParams exLogoParams = new ExLogoParams();
    exLogoParams.setInfile(plantilla);
    exLogoParams.setOutfile(hoja);
    if (!cabecera.isSeleccionar()) {
      exLogoParams.setLogoFile(logo);
      exLogoParams.setHLogo(isHojaAmpliada ? 180 : exLogoParams.getHLogo());
      exLogoParams.setText(cabecera.getTexto1() == null ? "" : cabecera.getTexto1());
      exLogoParams.setFont(cabecera.getFuente1());
      exLogoParams.setFontSize(BigDecimal.valueOf(cabecera.getTamano1()).multiply(BigDecimal.valueOf(FACTOR)).setScale(
          0, RoundingMode.HALF_UP).intValue());
      exLogoParams.setFontBold(cabecera.isNegrita1());
      exLogoParams.setFontItalic(cabecera.isCursiva1());
      exLogoParams.setTextCentered(cabecera.isCentrado1());
      exLogoParams.setX(480);
      exLogoParams.setY(isHojaAmpliada ? 80 : 100);
      exLogoParams.setText2(cabecera.getTexto2() == null ? "" : cabecera.getTexto2());
      exLogoParams.setFont2(cabecera.getFuente2());
      exLogoParams.setFont2Size(BigDecimal.valueOf(cabecera.getTamano2()).multiply(BigDecimal.valueOf(FACTOR)).setScale(
          0, RoundingMode.HALF_UP).intValue());
      exLogoParams.setFont2Bold(cabecera.isNegrita2());
      exLogoParams.setFont2Italic(cabecera.isCursiva2());
      exLogoParams.setText2Centered(cabecera.isCentrado2());
      exLogoParams.setX2(480);
      exLogoParams.setY2(isHojaAmpliada ? 160 : 180);
    }
    try {
      imageLogo.run(exLogoParams);
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Genera la hoja dinámica.
   * 
   * @param hoja
   * @param preguntas     Nº de preguntas
   * @param respuestas    Nº de respuestas
   * @param columnas      Nº de columnas
   * @param preguntasColumna    Nº de preguntas por columna
   */
  private void generarHojaDinamica(String hoja, Integer preguntas, Integer respuestas, Integer columnas,
                                   Integer preguntasColumna) {
    RunTCapAs tcapAs = new RunTCapAs();
    ExSheetParams exSheetParams = new ExSheetParams();
    exSheetParams.setInfile(hoja);
    exSheetParams.setOutfile(hoja);
    exSheetParams.setQuestions(preguntas);
    exSheetParams.setAnswers(respuestas);
    exSheetParams.setContainers(columnas);
    exSheetParams.setQuestionsPerCol(preguntasColumna);
    try {
      tcapAs.run(exSheetParams);
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Devuelve un array con el nombre completo de los ficheros.
   * 
   * @param ficheros
   * @param pdf
   * @return
   */
  private List<String> convertirPdf(List<String> ficheros, String pdf) {
    Document document = new Document();
    boolean newPage = false;
    try {
      PdfWriter.getInstance(document, new FileOutputStream(pdf));
      document.setMargins(0, 0, 0, 0);
      document.open();
      Rectangle pageSize = document.getPageSize();
      for (String fichero : ficheros) {
        // Every image after the first starts a new page. Each image is scaled to fit the page,
        // which has no margins.
        if (newPage) {
          document.newPage();
        } else {
          newPage = true;
        }
        Image imagen = Image.getInstance(fichero);
        imagen.scaleToFit(pageSize);
        imagen.setAlignment(Image.MIDDLE);
        document.add(imagen);
      }
      // The source images are deleted before the document is closed. Any exception is only
      // printed, and the PDF path is returned anyway.
      for (String ruta : ficheros) { // Se eliminan todos los archivos temporales
        new File(ruta).delete();
      }
      document.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return Arrays.asList(new String[] { pdf });
  }

  /**
   * Genera la hoja de identificación con las instrucciones.
   * 
   * @param instrucciones
   * @param cabecera
   * @param logo
   * @param formato
   * @param idioma
   * @param ruta
   * @param datos
   * @return  un array con el nombre completo de los ficheros.
   */
  @Override
  public List<String> generarHojaIdentificacion(String instrucciones, CabeceraPlantillaBean cabecera, String logo,
                                                FormatoPlantilla formato, TipoIdiomaHoja idioma, String ruta, List<String[]> datos) {
    List<String> ficheros = new ArrayList<>();
    try {
      File hoja = File.createTempFile("aux", "." + FormatoPlantilla.JPEG.getExtension());
      generarCabecera(TipoPlantilla.HI.getPlantilla(TipoIdentificacion.NINGUNA, idioma.toValue()), cabecera, logo, hoja
          .getAbsolutePath(), formato, false);
      if (instrucciones.length() > 0) {
        hoja = generarInstrucciones(hoja, instrucciones, false);
      }
      if (datos != null) {
        ficheros = new GenerarHojaBarras().generar(Paths.get(ruta).getFileName().toString(), hoja.getAbsolutePath(),
            datos, false);
        hoja.delete();
      }
      // With no barcode data, the list of files stays empty and is returned as it is, even when
      // the format is PDF.
      if (formato != FormatoPlantilla.PDF || ficheros.size() <= 0) {
        return ficheros;
      }
      return convertirPdf(ficheros, ruta);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Genera las isntrucciones de la hoja de identificación.
   * 
   * @param plantilla
   * @param instrucciones
   * @param isHojaAmpliada
   * @return  la hoja de identificación.
   */
  private File generarInstrucciones(File plantilla, String instrucciones, boolean isHojaAmpliada) {
    String aux = instrucciones;
    // Whitespace after tags is removed, and empty divs become double line breaks, so blank lines
    // survive the HTML rendering.
    aux = aux.replaceAll("[>]\\s+", ">").replaceAll("<div></div>", "<br><br>").replaceAll("<div><b></b></div>",
        "<br><br>").replaceAll("<div align=\"left\"></div>", "<br><br>").replaceAll("<div align=\"center\"></div>",
            "<br><br>").replaceAll("<div align=\"right\"></div>", "<br><br>").replaceAll("<div align=\"justify\"></div>",
                "<br><br>");
    if (aux.indexOf("font face") == -1) { // No está definida la fuente
      aux = aux.replaceAll("<div>", "<div><font face=\"Verdana\">").replaceAll("<div align=\"left\">",
          "<div align=\"left\"><font face= \"Verdana\">").replaceAll("<div align=\"center\">",
              "<div align=\"center\"><font face= \"Verdana\">").replaceAll("<div align=\"right\">",
                  "<div align=\"right\"><font face= \"Verdana\">").replaceAll("<div align=\"justify\">",
                      "<div align=\"justify\"><font face= \"Verdana\">").replaceAll("</div>", "</font></div>");
    }
    if (aux.indexOf("font size") == -1) { // No está definido el tamaño de fuente
      aux = aux.replaceAll("<div>", "<div><font size=\"7\">").replaceAll("<div align=\"left\">",
          "<div align=\"left\"><font size= \"7\">").replaceAll("<div align=\"center\">",
              "<div align=\"center\"><font size= \"7\">").replaceAll("<div align=\"right\">",
                  "<div align=\"right\"><font size= \"7\">").replaceAll("<div align=\"justify\">",
                      "<div align=\"justify\"><font size= \"7\">").replaceAll("</div>", "</font></div>");
    }
    try {
      BufferedImage imageIn = ImageIO.read(plantilla);
      int width = imageIn.getWidth();
      int height = imageIn.getHeight();
      // The rendered text box is the template minus 500 px in width and 1510 px in height. It is
      // drawn at x 250, and at y 1350 or y 1240 on the enlarged sheet.
      int widthSquare = width - 500;
      int heightSquare = height - 1510;
      BufferedImage image2 = new BufferedImage(widthSquare, heightSquare, BufferedImage.TYPE_INT_RGB);
      Graphics g = image2.getGraphics();
      // The size 7 placeholder is turned into a 37px CSS size. Only the "size= \"7\"" form with a
      // space is matched, so a plain <div> keeps size="7".
      aux = aux.replaceAll("<font size= \"7\">", "<font style=\"font-size:37px;\">");
      JEditorPane jep = new JEditorPane("text/html", aux);
      jep.setSize(widthSquare, height);
      jep.print(g);
      BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics gc = combined.getGraphics();
      gc.drawImage(imageIn, 0, 0, null);
      gc.drawImage(image2, 250, isHojaAmpliada ? 1240 : 1350, null);
      g.dispose();
      gc.dispose();
      File hoja = File.createTempFile("aux", ".jpg");
      ImageIO.write(combined, FormatoPlantilla.JPEG.getExtension(), hoja);
      return hoja;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Generación de códigos de barras sin implementación; devuelve siempre 0.
   * 
   * @param plantilla
   * @param resultado
   * @param datos
   * @param convertir
   * @param avanzados
   * @return
   */
  @Override
  public int generarBarras(String plantilla, String resultado, List<String[]> datos, boolean convertir,
                           boolean avanzados) {
    return 0;
  }

  /**
   * Procedimiento para corregir los exámenes.
   * 
   * @param informador
   * @param cursoDto    DTO CURSO
   * @param examen      Examen
   * @param directorio  Directorio de los archivos escaneados.
   * @param tipo        Tipo de identificador.
   * @param tipoPlantilla Tipo de plantilla.
   * @param preguntas   Nº de preguntas
   * @param respuestas  Nº de respuestas.
   * @param columnas
   * @param preguntasColumna  Nº de preguntas por columna
   * @param formula
   * @param renombrar
   * @param borrarNotas   true si 'Eliminar Notas' está seleccionado.
   * @param cargarFallos  true si 'Cargar Fallos' está seleccionado
   * @param crearAlumno   true si 'Crear Alumno' está seleccionado.
   * @return  DatosProceso
   * @throws ProcessException
   */
  @Override
  @Transactional
  public DatosProceso corregir(ProcessListener<String, ?> informador, CursoItemDto cursoDto, Examen examen,
                               String directorio, TipoIdentificacion tipo, TipoPlantilla tipoPlantilla, Integer preguntas, Integer respuestas,
                               Integer columnas, Integer preguntasColumna, Formula formula, boolean renombrar, boolean borrarNotas, boolean cargarFallos,
                               boolean crearAlumno)
      throws ProcessException {
    List<ExResultado> resultados;
    Integer[] dim = getDimension(examen.getId());
    DatosProceso datos;
    Map<String, List<String>> hDuplicados = new Hashtable<>();
    if (borrarNotas) {
      borrarNotas(examen.getId());
    }
    iniciarCorreccion(tipo, tipoPlantilla, preguntas, respuestas, columnas, preguntasColumna, directorio, dim);
    File ficheroCsv = new File(ExParams.EXAM_CORR_ALL);
    datos = new DatosProceso(true);
    // If correction wrote no CSV and failures are being collected, the process returns early with
    // only the failure data loaded.
    if (!ficheroCsv.exists() && cargarFallos) {
      datos.cargar();
      return datos;
    }
    resultados = RunTCapCo.getResultFrom1Csv(ficheroCsv.toString(), directorio, false);
    if (cargarFallos) {
      hDuplicados = TCapMisc.getDuplicados(tipoPlantilla, resultados);
      datos.cargar();
      for (String key : hDuplicados.keySet()) {
        List<String> aux = hDuplicados.get(key);
        // A duplicate is reported with every file except the last joined by commas, and the last
        // one given separately.
        datos.addFallo(null, false, null, Misc.getBundle("msg.duplicados", key, String.join(", ", aux.subList(0, aux
            .size() - 1)), aux.get(aux.size() - 1)));
      }
    }
    Curso curso = cursoRepository.findById(cursoDto.getId()).orElse(null);
    Boolean[][][] plantillas = getPlantilla(examen, dim[0], dim[1]);
    // Correction runs before the exam is marked CORREGIDO. A ProcessException in correction
    // therefore leaves the state as it was.
    datos = corregir(informador, curso, examen, formula, renombrar, crearAlumno, dim, plantillas, resultados,
        hDuplicados, datos);
    examen.setEstado(EstadoExamen.CORREGIDO);
    examen.addFormula(formula);
    entityManager.merge(examen);
    return datos;
  }

  /**
   * Procedimiento para corregir los exámenes por el programa secundario.
   * 
   * @param informador
   * @param cursoDto    DTO CURSO
   * @param examen      Examen
   * @param directorio  Directorio de los archivos escaneados.
   * @param tipo        Tipo de identificador.
   * @param tipoPlantilla Tipo de plantilla.
   * @param formula
   * @param renombrar
   * @param borrarNotas   true si 'Eliminar Notas' está seleccionado.
   * @param cargarFallos  true si 'Cargar Fallos' está seleccionado
   * @param crearAlumno   true si 'Crear Alumno' está seleccionado.
   * @return  DatosProceso
   * @throws ProcessException
   */
  @Override
  @Transactional
  public DatosProceso corregirSecundario(ProcessListener<String, ?> informador, CursoItemDto cursoDto, Examen examen,
                                         String directorio, TipoIdentificacion tipo, TipoPlantilla tipoPlantilla, Formula formula, boolean renombrar, boolean borrarNotas,
                                         boolean cargarFallos, boolean crearAlumno)
      throws ProcessException {
    List<ExResultado> resultados;
    Integer[] dim = getDimension(examen.getId());
    DatosProceso datos;
    Map<String, List<String>> hDuplicados = new Hashtable<>();
    if (borrarNotas) {
      borrarNotas(examen.getId());
    }
    resultados = iniciarCorreccionSecundaria(tipo, directorio);
    datos = new DatosProceso(true);
    if (cargarFallos) {
      hDuplicados = TCapMisc.getDuplicados(tipoPlantilla, resultados);
      datos.cargarSecundario();
      for (String key : hDuplicados.keySet()) {
        List<String> aux = hDuplicados.get(key);
        datos.addFallo(null, false, null, Misc.getBundle("msg.duplicados", key, String.join(", ", aux.subList(0, aux
            .size() - 1)), aux.get(aux.size() - 1)));
      }
    }
    Curso curso = cursoRepository.findById(cursoDto.getId()).orElse(null);
    Boolean[][][] plantillas = getPlantilla(examen, dim[0], dim[1]);
    Map<String, Correccion> correcciones = new Hashtable<>();
    String ruta = null;
    for (ExResultado resultado : resultados) {
      String identificador = resultado.getExamen().getNombre().getNombre();
      int modelo = resultado.getExamen().getTipo();
      // The checks run in this order: empty id, duplicate, non-digit start, too long, and then
      // model. A single-model exam fixes a missing or out-of-range model code to 1.
      if (identificador == null || identificador.length() == 0) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc
            .getBundle("ExamenRepository.error.identificadorNulo"));
        continue; // No existe el identificador
      } else if (hDuplicados != null && hDuplicados.containsKey(identificador)) {
        continue; // El identificador está duplicado
      } else if (!Character.isDigit(identificador.charAt(0))) {
        String aux = Misc.getBundle("ExamenRepository.error.identificadorDigitos");
        datos.addFallo(resultado, true, resultado.getFileName(), aux);
        continue; // El identificador no puede empezar por un carácter
      } else if (identificador.length() > MiscComponent.getIntegerLength(Alumno.class, "identificador")) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle(
            "ExamenRepository.error.identificadorDigitos"));
        continue;
      } else if (modelo == 0 || modelo > examen.getModelos().size()) {
        if (examen.getModelos().size() != 1) {
          datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle(
              "ExamenRepository.error.modelo", identificador));
          continue; // Es necesario especificar modelo
        }
        modelo = 1;
        resultado.getExamen().setTipo(modelo);
      }
      if (informador != null) {
        informador.notifyChunck(identificador);
      }
      Boolean[][] respuestas = Correccion.getRespuestas(resultado.getExamen().getTest(), dim);
      Nota nota = new Nota();
      try {
        nota.setAlumnoCurso(getAlumnoCurso(curso, identificador, crearAlumno));
        resultado.setImagen(resultado.getFileName());
      } catch (NumberFormatException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle(
            "ExamenRepository.error.identificadorNoValido"));
        continue;
      } catch (RestrictionException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), e.getMessage());
        continue;
      } catch (IOException e) {
        e.printStackTrace();
      }
      final Correccion correccion = Correccion.builder().modelo(resultado.getExamen().getTipo()).resultados(respuestas)
          .nota(nota).build();
      try {
        // The scan is stored resized to 992 x 1404. If the image cannot be read, the correction is
        // saved without it.
        correccion.addImagen(new CorreccionImagen(MiscBase.image2Array(resultado.getImagen().getImage(), "", 992,
            1404)));
      } catch (IOException e) { // No se encuentra la imagen
      }
      nota.setExamen(examen);
      nota.setNota(calcularNota(plantillas[modelo], respuestas, correccion, formula));
      final BigDecimal aux = new BigDecimal(AnnotationsUtil.getInstance().getAnnotation(DecimalMax.class,
          Nota.class, "nota").value());
      // A grade above the @DecimalMax declared on Nota.nota stops the whole run, not just the one
      // sheet.
      if (nota.getNota().compareTo(aux) == 1) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.notaMaxima", MiscBase.formatNumber(
            UserData.getInstance().getDecimalesNotas(), aux)));
      }
      correcciones.put(identificador, correccion);
      if (renombrar && identificador != null) {
        File fichero = new File(resultado.getFileName());
        if (ruta == null) {
          // The rename pattern is built once from the first file's folder and extension, and then
          // reused for every file.
          ruta = Paths.get(fichero.getParent(), "DI-{0}" + fichero.getName().substring(fichero.getName()
              .lastIndexOf("."))).toString();
        }
        File ficheroRenombrado = new File(ruta.replace("{0}", identificador.toString()));
        if (fichero.renameTo(ficheroRenombrado)) {
          resultado.setFileName(ficheroRenombrado.getPath());
        }
      }
    }
    if (informador != null) {
      informador.notifyChunck("");
    }
    // In evaluation mode, only 7 randomly chosen corrections are kept.
    if (UserData.getInstance().isModoEvaluacion() && correcciones.size() > 7) {
      List<String> lista = new ArrayList<>(correcciones.keySet());
      Collections.shuffle(lista);
      for (String key : lista.subList(7, lista.size())) {
        correcciones.remove(key);
      }
    }
    // Any previous grade of the student for this exam is deleted first, so each student keeps one
    // grade per exam. When an id appears twice in a run, the later sheet replaces the earlier one
    // in the map.
    for (String key : correcciones.keySet()) {
      Correccion aux = correcciones.get(key);
      borrarNotaAlumno(aux.getNota().getAlumnoCurso().getId(), examen.getId());
      entityManager.persist(aux);
    }
    examen.setEstado(EstadoExamen.CORREGIDO);
    examen.addFormula(formula);
    entityManager.merge(examen);
    return datos;
  }

  /**
   * Corrige a los alumnos.
   * 
   * @param cursoDto    DTO CURSO
   * @param examen      Examen
   * @param formula
   * @param renombrar
   * @param crearAlumno   true si 'Crear Alumno' está seleccionado.
   * @param resultados    Resultados de la corrección
   * @return  DatosProceso.
   * @throws ProcessException
   */
  @Override
  @Transactional
  public DatosProceso corregir(CursoItemDto cursoDto, Examen examen, Formula formula, boolean renombrar,
                               boolean crearAlumno, List<ExResultado> resultados)
      throws ProcessException {
    Curso curso = cursoRepository.findById(cursoDto.getId()).orElse(null);
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantillas = getPlantilla(examen, dim[0], dim[1]);
    return corregir(null, curso, examen, formula, renombrar, crearAlumno, dim, plantillas, resultados, null, new DatosProceso(
        false));
  }

  /**
   * Corrige los exámenes y cálcula las notas.
   * 
   * @param informador
   * @param curso         Curso
   * @param examen        Examen
   * @param formula
   * @param renombrar
   * @param crearAlumno   true si 'Crear Alumno' está seleccionado.
   * @param dim           nº preguntas x nº respuestas.
   * @param plantillas    Plantillas de respuestas por modelo.
   * @param resultados    Resultados de la corrección.
   * @param hDuplicados   Map identificador de alumno con posibles duplicados.
   * @param datos         DATOS PROCESO
   * @return  DatosProceso con el material de la corrección.
   * @throws ProcessException
   */
  @Transactional
  private DatosProceso corregir(ProcessListener<String, ?> informador, Curso curso, Examen examen, Formula formula,
                                boolean renombrar, boolean crearAlumno, Integer[] dim, Boolean[][][] plantillas, List<ExResultado> resultados,
                                Map<String, List<String>> hDuplicados, DatosProceso datos)
      throws ProcessException {
    Map<String, Correccion> correcciones = new Hashtable<>();
    String ruta = null;
    for (ExResultado resultado : resultados) {
      String identificador = resultado.getExamen().getDni().getDni();
      int modelo = resultado.getExamen().getTipo();
      if (identificador != null && identificador.length() == 10) {
        // A 10-character id has its first "2025" shortened to "25" before validation.
        identificador = identificador.replaceFirst("2025", "25");
      }
      if (identificador == null || identificador.length() == 0) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc
            .getBundle("ExamenRepository.error.identificadorNulo"));
        continue; // No existe el identificador
      } else if (hDuplicados != null && hDuplicados.containsKey(identificador)) {
        continue; // El identificador está duplicado
      } else if (!Character.isDigit(identificador.charAt(0))) {
        String aux = Misc.getBundle("ExamenRepository.error.identificadorDigitos");
        datos.addFallo(resultado, true, resultado.getFileName(), aux);
        continue; // El identificador no puede empezar por un carácter
      } else if (identificador.length() > MiscComponent.getIntegerLength(Alumno.class, "identificador")) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle(
            "ExamenRepository.error.identificadorDigitos"));
        continue;
      } else if (modelo == 0 || modelo > examen.getModelos().size()) {
        if (examen.getModelos().size() != 1) {
          datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle(
              "ExamenRepository.error.modelo", identificador));
          continue; // Es necesario especificar modelo
        }
        modelo = 1;
        resultado.getExamen().setTipo(modelo);
      }
      if (informador != null) {
        informador.notifyChunck(identificador);
      }
      final Boolean[][] respuestas = Correccion.getRespuestas(resultado.getExamen().getTest(), dim);
      final Nota nota = new Nota();
      try {
        nota.setAlumnoCurso(getAlumnoCurso(curso, identificador, crearAlumno));
      } catch (NumberFormatException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle(
            "ExamenRepository.error.identificadorNoValido"));
        continue;
      } catch (RestrictionException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), e.getMessage());
        continue;
      }
      final Correccion correccion = Correccion.builder().modelo(resultado.getExamen().getTipo()).resultados(respuestas)
          .nota(nota).build();
      correccion.addImagen(new CorreccionImagen(resultado.getImagen()));
      nota.setExamen(examen);
      nota.setNota(calcularNota(plantillas[modelo], respuestas, correccion, formula));
      final BigDecimal aux = new BigDecimal(AnnotationsUtil.getInstance().getAnnotation(DecimalMax.class,
          Nota.class, "nota").value());
      if (nota.getNota().compareTo(aux) == 1) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.notaMaxima", MiscBase.formatNumber(
            UserData.getInstance().getDecimalesNotas(), aux)));
      }
      correcciones.put(identificador, correccion);
      if (renombrar && identificador != null) {
        File fichero = new File(resultado.getFileName());
        if (ruta == null) {
          ruta = Paths.get(fichero.getParent(), "DI-{0}" + fichero.getName().substring(fichero.getName()
              .lastIndexOf("."))).toString();
        }
        File ficheroRenombrado = new File(ruta.replace("{0}", identificador.toString()));
        if (fichero.renameTo(ficheroRenombrado)) {
          resultado.setFileName(ficheroRenombrado.getPath());
        }
      }
    }
    if (informador != null) {
      informador.notifyChunck("");
    }
    if (UserData.getInstance().isModoEvaluacion() && correcciones.size() > 7) {
      List<String> lista = new ArrayList<>(correcciones.keySet());
      Collections.shuffle(lista);
      for (String key : lista.subList(7, lista.size())) {
        correcciones.remove(key);
      }
    }
    for (String key : correcciones.keySet()) {
      Correccion aux = correcciones.get(key);
      borrarNotaAlumno(aux.getNota().getAlumnoCurso().getId(), examen.getId());
      entityManager.persist(aux);
    }
    return datos;
  }

  /**
   * Inicializa variables para la corrección.
   * 
   * @param tipo          Tipo de identificador
   * @param tipoPlantilla Tipo de plantilla.
   * @param preguntas     Nº preguntas
   * @param respuestas    Nº respuestas
   * @param columnas      Nº columnas
   * @param preguntasColumna  Nº preguntas por columna.
   * @param directorio    Directorio de los archivos escaneados.
   * @param dim           La dimensión de la plantilla.
   */
  private void iniciarCorreccion(TipoIdentificacion tipo, TipoPlantilla tipoPlantilla, Integer preguntas,
                                 Integer respuestas, Integer columnas, Integer preguntasColumna, String directorio, Integer[] dim) {
    final RunTCapCo tcap = new RunTCapCo();
    final ExParams exParams = new ExParams();
    exParams.setAnswerMeans(UserData.getInstance().getUmbralInferiorCorrectas());
    exParams.setBottomFromTop(UserData.getInstance().getUmbralInferiorAnuladas());
    exParams.setAreaColMin(UserData.getInstance().getAreaMinimaColumnas());
    exParams.setDIResult2(UserData.getInstance().isCalcularIdentificador());
    exParams.setExamDir(directorio);
    if (tipoPlantilla == TipoPlantilla.DINAMICA) {
      exParams.setMaxQuestions(preguntas);
      exParams.setNumAnswers(respuestas);
      exParams.setMaxCols(columnas);
      exParams.setAnswerLetters("ABCDE".substring(0, respuestas));
      exParams.setNumAnswersPerCol(preguntasColumna);
      exParams.setAreaColMin(65000);
    } else {
      exParams.setMaxQuestions(dim[0]);
      exParams.setNumAnswers(UserData.getInstance().isComprobarHojaRespuestas() ? dim[1] : tipoPlantilla
          .getLetras().length());
      exParams.setMaxCols(tipoPlantilla.getColumnas());
      exParams.setAnswerLetters(tipoPlantilla.getLetras());
      if (tipoPlantilla == TipoPlantilla.HR_176x2 || tipoPlantilla == TipoPlantilla.HR_154x3 || tipoPlantilla == TipoPlantilla.HR_132x4 || tipoPlantilla == TipoPlantilla.HR_110x5) {
        exParams.setNumAnswersPerCol(22);
      }
    }
    exParams.setPs(tipo == TipoIdentificacion.CODIGO_BARRAS);
    exParams.setPosNew(tipoPlantilla != TipoPlantilla.HR_120x3 && tipoPlantilla != TipoPlantilla.HR_100x4 && tipoPlantilla != TipoPlantilla.HR_80x5);
    if (tipoPlantilla == TipoPlantilla.HR_80x5) {
      exParams.setAreaThresholdBottom(900000);
      exParams.setAreaThresholdTop(1200000);
    }
    try {
      tcap.run(exParams);
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Inicializa variables para la corrección por el programa secundario.
   * 
   * @param tipo          Tipo de identificador
   * @param directorio  Directorio de los archivos escaneados
   * @return
   * @throws ProcessException
   */
  private List<ExResultado> iniciarCorreccionSecundaria(TipoIdentificacion tipo, String directorio)
      throws ProcessException {
    ProcessExam processor = new ProcessExam();
    processor.setModoTCapTmc();
    processor.setOkNombre(false); // No hay nombre
    processor.setOkDni(true);
    processor.setOkUsarDniFile(true);
    // The secondary reader is set up for 135 questions with 4 answers.
    processor.setTotalPreguntas(135);
    processor.setTotalRespuestas(4);
    processor.setOpcion(1);
    processor.setTipoIdentificador(tipo);
    processor.setScannedFolder(directorio);
    try {
      processor.runTCapTmc();
      return processor.runFileReader();
    } catch (FileNotFoundException e) {
      throw new ProcessException(e.getMessage());
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Borra las preguntas de un examen.
   * 
   * @param idExamen  El identificador del examen.
   */
  @Override
  @Transactional
  public void borrarPreguntasEnExamen(Long idExamen) {
    Query query;
    List<Long> ids = entityManager.createQuery(
        "SELECT p.id" + "\n  FROM PreguntaEnExamen p" + "\n WHERE p.examen.id = :idExamen\n", Long.class).setParameter(
            "idExamen", idExamen).getResultList();
    // The deletes run from the leaf tables up: answer images, answers, question images, and then
    // the questions. An image id is matched against the id of its answer or question.
    query = entityManager.createQuery(
        "DELETE FROM RespuestaEnExamenImagen i" + "\n      WHERE i.id IN (SELECT id" + "\n                       FROM RespuestaEnExamen r" + "\n                      WHERE r.preguntaEnExamen.id IN :ids)\n").setParameter(
            "ids", ids);
    query.executeUpdate();
    query = entityManager.createQuery(
        "DELETE FROM RespuestaEnExamen r" + "\n      WHERE r.preguntaEnExamen.id IN :ids\n").setParameter("ids",
            ids);
    query.executeUpdate();
    query = entityManager
        .createQuery("DELETE FROM PreguntaEnExamenImagen i" + "\n      WHERE i.id IN :ids\n").setParameter(
            "ids", ids);
    query.executeUpdate();
    query = entityManager.createQuery(
        "DELETE FROM PreguntaEnExamen p" + "\n      WHERE p.examen.id = :idExamen\n").setParameter("idExamen",
            idExamen);
    query.executeUpdate();
  }

  /**
   * Borra las notas de un examen.
   * 
   * @param idExamen  El identificador del examen.
   */
  @Override
  @Transactional
  public void borrarNotas(Long idExamen) {
    Query query;
    List<Nota> notas = entityManager.createQuery(
        "SELECT n" + "\n  FROM Nota n" + "\n WHERE n.examen.id = :idExamen\n", Nota.class).setParameter(
            "idExamen", idExamen).getResultList();
    List<Long> ids = notas.stream().map(Nota::getId).collect(Collectors.toList());
    // Correction images and corrections are deleted by the grade ids, so they share their id with
    // their grade. They must go before the grades themselves.
    query = entityManager.createQuery("DELETE FROM CorreccionImagen c" + "\n      WHERE c.id IN :ids\n").setParameter(
        "ids", ids);
    query.executeUpdate();
    query = entityManager.createQuery("DELETE FROM Correccion c" + "\n      WHERE c.id IN :ids\n").setParameter(
        "ids", ids);
    query.executeUpdate();
    query = entityManager.createQuery(
        "DELETE FROM Nota n" + "\n      WHERE n.id IN :ids\n").setParameter("ids", ids);
    query.executeUpdate();
  }

  /**
   * Obtiene al alumno con el código y su curso.
   * 
   * @param curso         Curso
   * @param identificador
   * @param crear         true si se ha seleccionado 'Crear alumno'.
   * @return
   */
  private AlumnoCurso getAlumnoCurso(Curso curso, String identificador, boolean crear) {
    // The id must be numeric. Integer.valueOf throws NumberFormatException otherwise, and the
    // callers report that as an invalid id.
    Alumno alumno = alumnoRepository.findByIdentificador(Integer.valueOf(identificador)).orElse(null);
    if (!crear) { // No se selecciona 'Crear alumno'
      if (alumno == null || alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), alumno.getDni())
          .isEmpty()) {
        throw new RestrictionException(Misc.getBundle("ExamenRepository.error.asignatura", identificador
            .toString()));
      } else {
        return alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), alumno.getDni())
        .orElse(null);
      }
    } else if (alumno == null) {
      // A student created automatically uses the id as DNI and as identificador. The placeholder
      // name and surname end with that id.
      alumno = Alumno.builder().dni(identificador).identificador(Integer.valueOf(identificador)).nombre(Misc
          .getBundle("lblNombre.text") + identificador).apellidos(Misc.getBundle("lblApellidos.text")
              + identificador).build();
      alumno.addCurso(curso);
      alumnoRepository.save(alumno);
      return alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), alumno.getDni()).orElse(null);
    } else {
      AlumnoCurso alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), alumno.getDni())
          .orElse(null);
      if (alumnoCurso == null) {
        alumno.addCurso(curso);
        alumnoRepository.save(alumno);
        return alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), alumno.getDni()).orElse(null);
      } else {
        return alumnoCurso;
      }
    }
  }

  /**
   * CAlcula la nota del alumno.
   * 
   * @param plantilla
   * @param respuestas
   * @param correccion
   * @param formula
   * @return  la nota del alumno
   */
  private BigDecimal calcularNota(Boolean[][] plantilla, Boolean[][] respuestas, Correccion correccion, Formula formula) {
    // The four rows follow the layout prepararMatriz and the script expect. Row VALIDA is the mask
    // (true means the question counts). The other rows hold per-question values.
    Object[][] matriz = new Object[4][respuestas.length];
    final int VALIDA = 0; // La respuesta es válida?
    final int TOTAL = 1; // Nº preguntas
    final int CORRECTAS = 2; // Nº preguntas correctas
    final int RESPUESTAS = 3; // Resultado de la pregunta
    boolean correcta, contestada, invalidada;
    int correctas = 0;
    int noContestadas = 0;
    int eliminadas = 0;
    for (int i = 0; i < respuestas.length; i++) { // Se recorren las preguntas (fila)
      correcta = true;
      contestada = false;
      invalidada = true; // Inicializamos la validez de la pregunta
      // Only the AVANZADO criterion fills the TOTAL and CORRECTAS rows, because only that path
      // goes through the JavaScript formula. Other criteria just classify each question.
      if (formula.getCriterio() == TipoCriterio.AVANZADO) {
        matriz[VALIDA][i] = true;
        matriz[TOTAL][i] = 0;
        matriz[CORRECTAS][i] = 0;
        for (int j = 0; j < respuestas[i].length; j++) { // Se recorren las respuestas (columna)
          // A question is correct only if every option matches the template. The template counts a
          // null (voided option) as matching whatever was marked.
          if (!MiscBase.equals(plantilla[i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
          }
          // A question counts as voided only when every option in its template row is null. One
          // non-null option makes it a normal question.
          if (plantilla[i][j] != null) {
            invalidada = false;
          }
          // Voided options are counted as correct options in the CORRECTAS row, next to the real
          // correct ones.
          if (plantilla[i][j] == null || plantilla[i][j]) {
            matriz[CORRECTAS][i] = (int) matriz[CORRECTAS][i] + 1;
          }
          matriz[TOTAL][i] = (int) matriz[TOTAL][i] + 1;
        }
      } else {
        for (int j = 0; j < respuestas[i].length; j++) {
          if (!MiscBase.equals(plantilla[i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
          }
          if (plantilla[i][j] != null) {
            invalidada = false;
          }
        }
      }
      // The voiding policy decides how a fully voided question counts. ELIMINA drops it and
      // reduces the number of questions. SI_CONTESTA_SUMA grades it like any other question.
      // SUMA_A_TODOS gives everyone a correct answer for it.
      switch (formula.getInvalidado()) {
        case ELIMINA:
          if (invalidada) {
            eliminadas++;
            // Under ELIMINA, a dropped question is masked out of the JavaScript matrix and leaves
            // RESPUESTAS null.
            matriz[VALIDA][i] = false;
          } else if (!contestada) {
            noContestadas++;
            matriz[RESPUESTAS][i] = 0;
          } else if (correcta) {
            correctas++;
            matriz[RESPUESTAS][i] = 1;
          } else {
            matriz[RESPUESTAS][i] = -1;
          }
          break;

        case SI_CONTESTA_SUMA:
          if (!contestada) {
            noContestadas++;
            matriz[RESPUESTAS][i] = 0;
          } else if (correcta) {
            correctas++;
            matriz[RESPUESTAS][i] = 1;
          } else {
            matriz[RESPUESTAS][i] = -1;
          }
          break;

        case SUMA_A_TODOS:
          if (invalidada) {
            correctas++;
            matriz[RESPUESTAS][i] = 1;
          } else if (!contestada) {
            noContestadas++;
            matriz[RESPUESTAS][i] = 0;
          } else if (correcta) {
            correctas++;
            matriz[RESPUESTAS][i] = 1;
          } else {
            matriz[RESPUESTAS][i] = -1;
          }
          break;

        default:
          throw new NotImplementedException("Invalidada", formula.getInvalidado());
      }
    }
    correccion.setAciertos(correctas);
    correccion.setBlancos(noContestadas);
    // Fails are derived, not counted. For example, 20 questions with 12 correct, 3 blank and 1
    // eliminated give 4 fails.
    correccion.setFallos(respuestas.length - correctas - noContestadas - eliminadas);
    if (formula.getCriterio() == TipoCriterio.AVANZADO) {
      // Only the first grade is read, because the matrix built here holds a single student.
      // prepararMatriz keeps rows 1 to 3, which become RESPUESTAS, CORRECTAS and the single MATRIZ
      // row.
      return calcularJavaScript(prepararMatriz(matriz), formula.getFormula())[0];
    } else {
      return formula.calcular(correccion, eliminadas);
    }
  }

  /**
   * Borra la nota del alumno.
   * 
   * @param alumnoCursoId   El identificador de la asociación del alumno con el curso.
   * @param idExamen        El identificador del examen.
   */
  @Override
  @Transactional
  public void borrarNotaAlumno(AlumnoCursoId alumnoCursoId, Long idExamen) {
    final List<Nota> notas = entityManager.createQuery(
        "SELECT n" + "\n FROM Nota n" + "\nWHERE n.alumnoCurso.id = :alumnoCursoId" + "\n  AND n.examen.id = :idExamen"
            + "\n",
        Nota.class).setParameter("alumnoCursoId", alumnoCursoId).setParameter("idExamen", idExamen).getResultList();
    if (!notas.isEmpty()) {
      // Only the first matching grade is removed. The flush makes the delete happen before the new
      // correction is persisted.
      entityManager.remove(notas.get(0));
      entityManager.flush();
    }
  }

  /**
   * Vuelve a calcular la nota de la corrección.
   * 
   * @param examen    Examen
   * @param idNota    El identificador de la nota.
   * @param modelo    Nº de modelo
   * @return  la nota recalculada.
   */
  @Override
  @Transactional
  public Correccion recalcularNota(Examen examen, Long idNota, int modelo) {
    NotaCorregirDto dto;
    Correccion cor;
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    dto = entityManager.createQuery(
        "     SELECT new com.midanix.tcap.db.repository.dto.NotaCorregirDto ("
            + "\n       n.id, n.nota, c.id, c.modelo, c.resultados)" + "\n      FROM Nota n"
            + "\nINNER JOIN n.correccion c" + "\n     WHERE n.id = :idNota\n",
        NotaCorregirDto.class).setParameter("idNota", idNota).getSingleResult();
    cor = new Correccion();
    cor.setResultados(dto.getResultadosCorreccion());
    BigDecimal nota = calcularNota(plantilla[modelo], cor.getResultados(), cor, examen.getFormula());
    cor.setNota(Nota.builder().id(dto.getId()).nota(nota).examen(examen).build());
    cor.setModelo(modelo);
    return cor;
  }

  /**
   * Rectifica las notas de todos los alumnos del examen.
   * 
   * @param informador
   * @param examen      Examen
   */
  @Override
  @Transactional
  public void rectificar(ProcessListener<String, ?> informador, Examen examen) {
    entityManager.merge(examen);
    NotaCorregirDto dto;
    Correccion cor;
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    List<NotaCorregirDto> dtos = entityManager.createQuery(
        "     SELECT new com.midanix.tcap.db.repository.dto.NotaCorregirDto ("
            + "\n       n.id, n.nota, c.id, c.modelo, c.resultados, a.dni)" + "\n      FROM Nota n"
            + "\nINNER JOIN n.correccion c" + "\nINNER JOIN n.alumnoCurso l" + "\nINNER JOIN l.alumno a"
            + "\n     WHERE n.examen.id = :idExamen\n", NotaCorregirDto.class).setParameter("idExamen", examen
                .getId()).getResultList();
    Query queryCorreccion = entityManager.createQuery(
        "   UPDATE Correccion" + "\n      SET aciertos = :aciertos, fallos = :fallos, blancos = :blancos"
            + "\n    WHERE id = :id\n");
    for (Iterator<NotaCorregirDto> it = dtos.iterator(); it.
        hasNext();) {
      dto = it.next();
      if (informador != null) {
        informador.notifyChunck(dto.getDniAlumno());
      }
      cor = new Correccion();
      cor.setResultados(dto.getResultadosCorreccion());
      BigDecimal nota = calcularNota(plantilla[dto.getModeloCorreccion()], cor.getResultados(), cor, examen
          .getFormula());
      // A grade is written only when it changed. Hit, miss and blank counts are always rewritten.
      if (nota.compareTo(dto.getNota()) != 0) {
        notaRepository.updateNotaById(dto.getId(), nota);
      }
      queryCorreccion.setParameter("aciertos", cor.getAciertos());
      queryCorreccion.setParameter("fallos", cor.getFallos());
      queryCorreccion.setParameter("blancos", cor.getBlancos());
      queryCorreccion.setParameter("id", dto.getIdCorreccion());
      queryCorreccion.executeUpdate();
    }
    if (informador != null) {
      informador.notifyChunck("");
    }
  }

  /**
   * Obtiene las estadísticas del examen.
   * 
   * @param examen  Examen
   * @return  el listado de estadísticas.
   */
  @Override
  public List<ExamenEstadisticasDto> findEstadisticas(Examen examen) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    Long[][] equivalencias = getEquivalencias(examen, dim[0]);
    int[] acertadas = new int[dim[0]];
    int[] blancas = new int[dim[0]];
    int[] fallidas = new int[dim[0]];
    Integer indice;
    boolean correcta;
    boolean contestada = false;
    List<Tuple> tuples = entityManager.createQuery("          SELECT c.resultados as resultados, c.modelo as modelo"
        + "\n            FROM Nota n" + "\n      INNER JOIN n.correccion c" + "\n           WHERE n.examen.id = :idExamen\n",
        Tuple.class).setParameter("idExamen", examen.getId()).getResultList();
    for (Tuple tuple : tuples) {
      Boolean[][] respuestas = tuple.get("resultados", Boolean[][].class);
      Integer modelo = tuple.get("modelo", Integer.class);
      for (int i = 0; i < respuestas.length; i++) {
        correcta = true;
        contestada = false;
        for (int j = 0; j < respuestas[i].length; j++) {
          if (!MiscBase.equals(plantilla[modelo][i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
          }
        }
        // Other models map a question back to its position in model 1 by comparing question ids.
        // Statistics are therefore always indexed in model 1 order.
        if (modelo != 1) {
          indice = -1;
          for (int k = 0; k < respuestas.length; k++) {
            if (equivalencias[1][k].equals(equivalencias[modelo][i])) {
              indice = k;
              break;
            }
          }
        } else {
          indice = i;
        }
        try {
          if (!contestada) {
            blancas[indice]++;
          } else if (correcta) {
            acertadas[indice]++;
          } else {
            fallidas[indice]++;
          }
        } catch (IndexOutOfBoundsException e) { // Las plantillas no coinciden con la corrección
          throw new RestrictionException(Misc.getBundle("ExamenRepository.error.calcular"), e);
        }
      }
    }
    List<ExamenEstadisticasDto> lista = new ArrayList<>();
    for (int i = 0; i < acertadas.length; i++) {
      lista.add(new ExamenEstadisticasDto(i + 1L, acertadas[i], blancas[i], fallidas[i]));
    }
    return lista;
  }

  /**
   * Obtiene un matriz donde se muestra el orden de las preguntas en función del modelo de examen.
   * 
   * @param examen    Examen
   * @param preguntas   Nº preguntas
   * @return  la matriz
   */
  private Long[][] getEquivalencias(Examen examen, int preguntas) {
    Long[][] matriz = new Long[10][preguntas];
    for (ModeloExamen modelo : examen.getModelos()) {
      for (int i = 0; i < preguntas; i++) {
        // The whole question array of the model is stored, so the inner loop only repeats the same
        // assignment.
        matriz[modelo.getCodigo()] = modelo.getConfiguracion().getPreguntas();
      }
    }
    return matriz;
  }

  /**
   * Obtiene las estadisticas resúmen de las calificaciones.
   * 
   * @param formula
   * @return  el listado de estadísticas resúmen.
   */
  @Override
  public List<Estadistica> findEstadisticaResumen(Formula formula) {
    BigDecimal notaMaxima;
    switch (formula.getCriterio()) {
      case ESTANDAR:
      case ESPECIFICO:
        notaMaxima = BigDecimal.TEN;
        break;
      case PARAMETROS:
      case FORMULA:
        notaMaxima = formula.getNotaMaxima();
        break;
      default:
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.estadisticasFormula"));
    }
    // The bucket width is the maximum grade truncated and divided by 10, and at least 1. A maximum
    // of 10 gives width 1 and 11 buckets (0 to 10). A maximum of 100 gives width 10.
    int rango = Math.max(1, notaMaxima.setScale(1, RoundingMode.HALF_UP).setScale(0, RoundingMode.DOWN).intValue() / 10);
    BigDecimal nota;
    int i;
    List<Estadistica> lista = new ArrayList<>();
    Integer[] valores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    List<Tuple> tuples = getNotasByExamenId(formula.getExamen().getId());
    for (Tuple tuple : tuples) {
      // Grades are truncated. Zero or negative grades go into bucket 0, and a grade above the
      // maximum fails the whole statistic.
      nota = tuple.get("nota", BigDecimal.class).setScale(0, RoundingMode.DOWN);
      if (nota.signum() != 1) {
        nota = BigDecimal.ZERO;
      }
      if (nota.compareTo(notaMaxima) > 0) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.estadisticas", AplDecimalField
            .formatDecimalField("#,##0", notaMaxima.toString(), 3)));
      }
      i = Math.min(nota.intValue() / rango, valores.length - 1);
      valores[i] = valores[i] + 1;
    }
    for (i = 0; i < valores.length; i++) {
      lista.add(new Estadistica(rango, i, valores[i]));
    }
    return lista;
  }

  @Getter
  public class Estadistica {

    String categoria;
    Integer valor;

    public Estadistica(int rango, int columna, Integer valor) {
      // With width 1, or in the first column, the label is the column number. Column 10 shows only
      // its lower bound. Any other column shows a span such as "20 - 29".
      if (rango == 1 || columna == 0) {
        categoria = String.valueOf(columna);
      } else {
        if (columna == 10) {
          categoria = String.valueOf(rango * columna);
        } else {
          categoria = (rango * columna) + " - " + (rango * columna + rango - 1);
        }
      }
      this.valor = valor;
    }
  }

  /**
   * Obtiene los aprobados y suspensos.
   * 
   * @param idExamen  El identificador del examen.
   * @return  el listado de estadísticas.
   */
  @Override
  public List<ExamenEstadisticasDto> findEstadisticaTotal(Long idExamen) {
    Integer[] valores = { 0, 0 };
    int i;
    for (Tuple tuple : getNotasByExamenId(idExamen)) {
      // A grade of 5 or more counts as a pass (index 0) and below 5 as a fail.
      i = tuple.get("nota", BigDecimal.class).compareTo(BigDecimal.valueOf(5)) >= 0 ? 0 : 1;
      valores[i] = valores[i] + 1;
    }
    List<ExamenEstadisticasDto> lista = new ArrayList<>();
    lista.add(new ExamenEstadisticasDto(valores));
    return lista;
  }

  /**
   * Obtiene las notas por el examen.
   * 
   * @param idExamen  El identificador del examen.
   * @return  el listado con las notas.
   */
  private List<Tuple> getNotasByExamenId(Long idExamen) {
    return entityManager.createQuery(" SELECT n.nota as nota" + "\n  FROM Nota n" + "\n WHERE n.examen.id = :idExamen\n",
        Tuple.class).setParameter("idExamen", idExamen).getResultList();
  }

  /**
   * Obtiene la correción.
   * 
   * @param idNota  El identificador de la nota.
   * @return  la correción.
   */
  @Override
  public Correccion findCorreccion(Long idNota) {
    return entityManager.createQuery(
        "         SELECT c" + "\n           FROM Correccion c" + "\nINNER JOIN FETCH c.nota n"
            + "\nLEFT JOIN FETCH c.imagen i" + "\n          WHERE n.id = :idNota\n",
        Correccion.class).setParameter("idNota", idNota).getSingleResult();
  }

  /**
   * Previsualiza la hoja de respuesta.
   * 
   * @param idCentro  El identificador del centro.
   * @param examen    Examen
   * @param idNota    El identificador de la nota
   * @param nota      La nota.
   * @param modelo    Nº modelo
   * @param marcar    Seleccionar las respuesta correctas, erróneas y anuladas al margen de las respuestas elegidas.
   * @return  el fichero de la previsualización.
   */
  @Override
  public File previsualizarHojaRespuesta(Long idCentro, Examen examen, Long idNota, BigDecimal nota, int modelo,
                                          boolean marcar) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    Boolean[][] invalidada = getInvalidada(examen, dim[0]);
    Centro centro = centroRepository.findById(idCentro).orElse(null);
    try {
      byte[] logo = getLogo(centro.getImagen());
      Correccion correccion = findCorreccion(idNota);
      MailUtilities mu = new MailUtilities();
      mu.setBody(UserData.getInstance().getCuerpo());
      return mu.previewEmail(logo, correccion.getImagen().getImagen(), correccion.getResultados(), plantilla[correccion
          .getModelo()], invalidada[correccion.getModelo()], examen.getDescripcion(), MiscBase.formatNumber(
              UserData.getInstance().getDecimalesNotas(), nota), String.valueOf(correccion.getAciertos()), String
              .valueOf(correccion.getFallos()), String.valueOf(correccion.getBlancos()), modelo, marcar);
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Obtiene el logotipo redimensionado.
   * 
   * @param imagen
   * @return  el logotipo.
   * @throws IOException
   */
  private byte[] getLogo(CentroImagen imagen) throws IOException {
    if (imagen == null) {
      return null;
    }
    int anchoLogo = imagen.getImagenIcon().getIconWidth();
    int altoLogo = imagen.getImagenIcon().getIconHeight();
    int ancho = anchoLogo;
    int alto = altoLogo;
    // Recorte por anchura
    if (anchoLogo > 125) {
      // The logo fits inside 125 x 90 with its proportions kept. For example, 250 x 100 first
      // becomes 125 x 50, which already fits.
      ancho = 125;
      alto = ancho * altoLogo / anchoLogo;
    }
    // Recorte por altura
    if (alto > 90) {
      alto = 90;
      ancho = alto * anchoLogo / altoLogo;
    }
    if (ancho == anchoLogo && alto == altoLogo) {
      return imagen.getImagen();
    } else {
      return FileMisc.resizeImagen(imagen.getImagen(), ancho, alto);
    }
  }

  /**
   * Procedimiento para enviar los correos.
   * 
   * @param informador
   * @param idCentro      El identificador del centro.
   * @param examen        Examen
   * @param dtos          DTOs ALUMNO NOTA
   * @param marcar        Seleccionar las respuesta correctas, erróneas y anuladas al margen de las respuestas elegidas.
   * @return  las dtos donde no se han podido enviar el correo.
   */
  @Override
  public List<AlumnoNotaDto> enviarCorreo(ProcessListener<String, ?> informador, Long idCentro, Examen examen,
                                           List<AlumnoNotaDto> dtos, boolean marcar) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    Boolean[][] invalidada = getInvalidada(examen, dim[0]);
    Centro centro = centroRepository.findById(idCentro).orElse(null);
    byte[] logo = centro.getImagen() != null ? centro.getImagen().getImagen() : null;
    List<AlumnoNotaDto> fallos = new ArrayList<>();
    for (AlumnoNotaDto dto : dtos) {
      try {
        if (dto.getCorreo() == null) {
          dto.setError(Misc.getBundle("ExamenRepository.error.noCorreo"));
          fallos.add(dto);
          continue; // No hay destinario
        }
        Correccion correccion = findCorreccion(dto.getIdNota());
        if (correccion == null) {
          dto.setError(Misc.getBundle("ExamenRepository.error.noCorreccion"));
          fallos.add(dto);
          continue; // No hay correccion
        }
        if (informador != null) {
          informador.notifyChunck(dto.getCorreo());
        }
        String texto = examen.getDescripcion() + " (" + MiscBase.formatDate(TCapMisc.toDate(examen.getFecha())) + ")";
        MailUtilities mu = TCapMisc.getMailConfiguration();
        mu.enviarEmail(texto, dto.getCorreo(), logo, correccion.getImagen().getImagen(), correccion.getResultados(), plantilla[correccion
            .getModelo()], invalidada[correccion.getModelo()], MiscBase.formatNumber(UserData.getInstance()
                .getDecimalesNotas(), dto.getNota()), String.valueOf(correccion.getAciertos()), String.valueOf(correccion
                    .getFallos()), String.valueOf(correccion.getBlancos()), dto.getModelo(), marcar);
      } catch (Exception e) {
        dto.setError(e.getMessage());
        fallos.add(dto);
      }
    }
    return fallos;
  }

  @Override
  public List<File> getFicherosCorreccion(Examen examen, List<Long> idsNota, boolean marcar) throws IOException {
    List<File> ficheros = new ArrayList<>();
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    Boolean[][] invalidada = getInvalidada(examen, dim[0]);
    for (Long idNota : idsNota) {
      Correccion correccion = findCorreccion(idNota);
      MailUtilities mu = new MailUtilities();
      ficheros.add(mu.generateAttached(mu.getImagen(correccion.getImagen().getImagen()), correccion.getResultados(), plantilla[correccion
          .getModelo()], invalidada[correccion.getModelo()], marcar));
    }
    return ficheros;
  }

  @Override
  @Transactional
  public void finalizar(Examen examen, EstadoExamen estado) {
    Query query;
    ModeloExamen modelo = null;
    // The statistics use model 1's question order, so model 1 is required.
    for (ModeloExamen aux : examen.getModelos()) { // Se obtiene el modelo 1, no tiene por qué ser el primero
      if (aux.getCodigo() == 1) {
        modelo = aux;
        break;
      }
    }
    if (modelo == null) {
      throw new InfrastructureException("No existe el modelo 1");
    }
    List<ExamenEstadisticasDto> preguntas = findEstadisticas(examen);
    // Moving to CORREGIDO subtracts this exam's counts from the question statistics. Any other
    // target state adds them.
    int signo = estado == EstadoExamen.CORREGIDO ? -1 : 1;
    // The update runs only when the target or the current state is CERRADO, so that counts are
    // added when closing and removed when reopening.
    if (MiscBase.equals(EstadoExamen.CERRADO, true, estado, examen
        .getEstado())) {
      TypedQuery<Tuple> query2 = entityManager.createQuery("SELECT p.id as id, p.estadisticaAcierto as aciertos, p.estadisticaTotal as total"
          + "\n  FROM Pregunta p" + "\n WHERE p.id = (SELECT x.pregunta.id" + "\n                 FROM PreguntaEnExamen x"
          + "\n                WHERE x.id = :idPreguntaEnExamen)\n", Tuple.class);
      query = entityManager.createQuery(
          "UPDATE Pregunta" + "\n   SET estadisticaAcierto = estadisticaAcierto + :aciertos,"
          + "\n       estadisticaTotal = estadisticaTotal + :total," + "\n       dificultad = :dificultad"
          + "\n WHERE id = :idPregunta\n");
      Integer dificultad;
      Tuple tuple;
      for (int i = 0; i < modelo.getConfiguracion().getPreguntas().length; i++) {
        query2.setParameter("idPreguntaEnExamen", modelo.getConfiguracion().getPreguntas()[i]);
        try {
          tuple = query2.getSingleResult();
        } catch (NoResultException e) { // La pregunta ya no existe
          continue;
        }
        dificultad = calcularDificultad(tuple.get("aciertos", Integer.class), tuple.get("total", Integer.class), preguntas
            .get(i).getAciertos(), preguntas.get(i).getTotal(), signo);
        query.setParameter("aciertos", signo * preguntas.get(i).getAciertos());
        query.setParameter("total", signo * preguntas.get(i).getTotal());
        query.setParameter("dificultad", dificultad);
        query.setParameter("idPregunta", tuple.get("id"));
        query.executeUpdate();
      }
    }
    examen.setEstado(estado);
    entityManager.merge(examen);
  }

  /**
   * Calcula la dificultad con los aciertos y el total de respuestas
   * 
   * @param aciertos
   * @param total
   * @param aciertosExamen
   * @param totalExamen
   * @param signo
   * @return
   */
  private int calcularDificultad(int aciertos, int total, int aciertosExamen, int totalExamen, int signo) {
    double porcentaje;
    // With no attempts, the hit ratio is taken as 0.51, which gives difficulty 4. With no hits it
    // is 0.01, which gives 9.
    if (total + signo * totalExamen == 0) { // Sin datos
      porcentaje = 0.51;
    } else if (aciertos == 0 && aciertosExamen == 0) { // Sin aciertos
      porcentaje = 0.01;
    } else {
      porcentaje = Double.valueOf(aciertos + signo * aciertosExamen) / Double.valueOf(total + signo * totalExamen);
    }
    // Difficulty is floor(10 - 10 x ratio), capped at 9. For example, a ratio of 0.75 gives 2.
    final int dificultad = BigDecimal.valueOf(10 - 10 * porcentaje).setScale(0, RoundingMode.FLOOR).intValue();
    return dificultad == 10 ? 9 : dificultad;
  }

  /**
   * Exporta las notas de un curso a un documento.
   * 
   * @param cursoDto        Dto CURSO
   * @param examen          Examen
   * @param fichero         Nombre del fichero.
   * @param mostrarCodigo   true si la lista se muestra con código.
   */
  @Override
  public void exportarNotasXls(CursoItemDto cursoDto, Examen examen, String fichero, boolean mostrarCodigo) {
    toExcel(cursoDto, examen.getId(), fichero, exportarNotas(cursoDto, examen, mostrarCodigo));
  }

  /**
   * Exporta las notas de un curso a una lista.
   * 
   * @param cursoDto        Dto CURSO
   * @param examen          Examen
   * @param mostrarCodigo   true si la lista se muestra con código.
   * @return el listado de alumnos con sus notas y opcionalmente su código
   */
  private Object[][] exportarNotas(CursoItemDto cursoDto, Examen examen, boolean mostrarCodigo) {
    List<NotaExportarDto> dtos;
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    Long[][] equivalencias = getEquivalencias(examen, dim[0]);
    Long[][][] equivalenciasRespuestas = getEquivalenciasRespuestas(examen, dim[0]);
    Integer[][] numRespuestas = getRespuestas(examen, dim[0], plantilla[1]);
    TipoInvalidado invalidado = examen.getFormula().getInvalidado();
    boolean anulada, contestada, correcta, exportar;
    int acertadas, blancas, fallidas, respuesta;
    Integer indice, modelo, equivalente;
    exportar = UserData.getInstance().isExportarRespuesta();
    final int CORREO = INI_PREGUNTAS + dim[0];
    final int NIU = INI_PREGUNTAS + dim[0] + 1;
    final int CODIGO_BARRAS = INI_PREGUNTAS + dim[0] + 2;
    List<Object[]> resultado = new ArrayList<>();
    // Columns are laid out as follows. 0 is the grade id, 1 the id, 2 the name, and 3 to 6 the
    // hits, misses, blanks and grade. The questions start at column 7, followed by email, NIU and
    // the optional barcode.
    Object[] fila = new Object[(mostrarCodigo ? CODIGO_BARRAS : NIU) + 1];
    fila[ID] = UserData.getInstance().getIdentificador();
    fila[NOMBRE] = TCapMisc.getReportBundle("alumno");
    fila[ACIERTOS] = TCapMisc.getReportBundle("aciertos");
    fila[FALLOS] = TCapMisc.getReportBundle("fallos");
    fila[BLANCOS] = TCapMisc.getReportBundle("blancos");
    fila[NOTA] = TCapMisc.getReportBundle("nota");
    for (int i = 0; i < dim[0]; i++) {
      fila[PREGUNTAS + i] = TCapMisc.getReportBundle("pregunta") + " " + (i + 1);
    }
    fila[CORREO] = TCapMisc.getReportBundle("correo");
    fila[NIU] = TCapMisc.getReportBundle("niu");
    if (mostrarCodigo) {
      fila[CODIGO_BARRAS] = TCapMisc.getReportBundle("Notas.codigoBarras");
    }
    resultado.add(fila);
    // Two extra header rows hold, per question in model 1 order, the number of answers and the
    // number of correct answers.
    for (int h = 0; h < 2; h++) { // La primera interación es el nº de respuestas y la segunda el nº de las correctas
      fila = new Object[(mostrarCodigo ? CODIGO_BARRAS : NIU) + 1];
      for (int i = 0; i < dim[0]; i++) {
        fila[PREGUNTAS + i] = numRespuestas[i][h];
      }
      resultado.add(fila);
    }
    // Recuperación de los DTO alumno-notas
    final boolean isNombreApellidos = UserData.getInstance().getFormatoAlumno() == FormatoAlumno.NOMBRE_APELLIDOS;
    dtos = entityManager.createQuery(
        "     SELECT new com.midanix.tcap.db.repository.dto.NotaExportarDto ("
            + "\n       a.dni, a.identificador, a.niu, a.nombre, a.apellidos, a.correo, n.id, n.nota, n.codigoBarras,"
            + "\n       c.modelo, c.resultados)" + "\n      FROM Nota n" + "\nINNER JOIN n.correccion c"
            + "\nINNER JOIN n.alumnoCurso l" + "\nINNER JOIN l.alumno a" + "\n     WHERE n.examen.id = :idExamen"
            + "\n       AND (:idCurso IS NULL OR l.curso.id = :idCurso)" + "\n  ORDER BY :columna1, :columna2\n",
            NotaExportarDto.class).setParameter("idExamen", examen.getId()).setParameter("idCurso", cursoDto == null
                ? null : cursoDto.getId()).setParameter("columna1", isNombreApellidos ? 4 : 5).setParameter(
                    "columna2", isNombreApellidos ? 5 : 4).getResultList();
    for (NotaExportarDto dto : dtos) {
      acertadas = blancas = fallidas = 0;
      Boolean[][] respuestas = dto.getResultadosCorreccion();
      modelo = dto.getModeloCorreccion();
      fila = new Object[(mostrarCodigo ? CODIGO_BARRAS : NIU) + 1];
      fila[ID] = UserData.getInstance().isExportarDni() ? dto.getDni() : String.valueOf(dto.getIdentificador());
      fila[NOMBRE] = dto.getNombreCompleto();
      for (int i = 0; i < respuestas.length; i++) {
        correcta = true;
        contestada = false;
        anulada = true;
        respuesta = -1;
        for (int j = 0; j < respuestas[i].length; j++) {
          if (plantilla[modelo][i][j] != null) {
            anulada = false;
          }
          if (!MiscBase.equals(plantilla[modelo][i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
            respuesta = j;
          }
        }
        if (modelo != 1) {
          indice = -1;
          equivalente = -1;
          for (int k = 0; k < respuestas.length; k++) {
            if (equivalencias[1][k].equals(equivalencias[modelo][i])) {
              indice = PREGUNTAS + k;
              // For other models, the chosen option is translated into its position in model 1 by
              // answer id, counting from 1.
              if (contestada && respuesta < equivalenciasRespuestas[modelo][i].length) {
                for (int l = 0; l < numRespuestas[k][0]; l++) {
                  if (equivalenciasRespuestas[1][k][l].equals(equivalenciasRespuestas[modelo][i][respuesta])) {
                    equivalente = l + 1;
                  }
                }
              }
              break;
            }
          }
        } else {
          indice = PREGUNTAS + i;
          equivalente = contestada ? respuesta + 1 : -1;
        }
        try {
          // When exporting answers, a cell holds the chosen option number, positive if right and
          // negative if wrong, and 0 if blank. Otherwise it holds 1, -1 or 0. Under ELIMINA a
          // voided question leaves its cell empty.
          if (anulada && invalidado == TipoInvalidado.SUMA_A_TODOS) {
            acertadas++;
            fila[indice] = exportar ? equivalente == -1 ? (respuesta + 1) * 1 : 1 * equivalente : 1;
          } else if ((anulada && invalidado != TipoInvalidado.ELIMINA) || !anulada) {
            if (!contestada) {
              blancas++;
              fila[indice] = exportar ? (0 * 1) : 0;
            } else if (correcta) {
              acertadas++;
              fila[indice] = exportar ? equivalente == -1 ? 0 : 1 * equivalente : 1;
            } else {
              fallidas++;
              fila[indice] = exportar ? equivalente == -1 ? (-1 * (respuesta + 1)) : (-1 * equivalente) : -1;
            }
          }
        } catch (IndexOutOfBoundsException e) { // Las plantillas no coinciden con la corrección
          throw new RestrictionException(Misc.getBundle("ExamenRepository.error.calcular"), e);
        }
      }
      fila[ACIERTOS] = acertadas;
      fila[FALLOS] = fallidas;
      fila[BLANCOS] = blancas;
      fila[NOTA] = dto.getNota();
      fila[NOTA_ID] = dto.getIdNota();
      fila[CORREO] = dto.getCorreo();
      fila[NIU] = dto.getNiu();
      if (mostrarCodigo) {
        fila[CODIGO_BARRAS] = dto.getCodigoBarras();
      }
      resultado.add(fila);
    }
    return resultado.toArray(new Object[0][0]);
  }

  private Long[][][] getEquivalenciasRespuestas(Examen examen, final int preguntas) {
    // A model's answer array replaces the default row of length 10, so rows can be any length.
    Long[][][] matriz = new Long[10][preguntas][10];
    for (ModeloExamen modelo : examen.getModelos()) {
      for (int i = 0; i < preguntas; i++) {
        matriz[modelo.getCodigo()][i] = modelo.getConfiguracion().getRespuestas(i);
      }
    }
    return matriz;
  }

  /**
   * Obtiene, por pregunta, el nº de respuestas y el nº de respuestas correctas.
   * 
   * @param examen      Examen
   * @param preguntas
   * @param modelo1     El modelo 1.
   * @return  la matriz con ambos valores por pregunta.
   */
  private Integer[][] getRespuestas(Examen examen, int preguntas, Boolean[][] modelo1) {
    Integer[][] matriz = new Integer[preguntas][2];
    ModeloExamen modelo = examen.getModelos().iterator().next();
    for (int i = 0; i < preguntas; i++) {
      int c = 0;
      for (Boolean b : modelo1[i]) {
        if (b != null && b) {
          c++;
        }
      }
      matriz[i][0] = modelo.getConfiguracion().getRespuestas(i).length;
      matriz[i][1] = c;
    }
    return matriz;
  }

  /**
   * Pasa el listado de datos a un documento.
   * 
   * @param cursoDto    DTO CURSO
   * @param idExamen    El identificador del examen.
   * @param fichero     Nombre del fichero.
   * @param datos       Datos con el listado de alumnos
   */
  private void toExcel(CursoItemDto cursoDto, final Long idExamen, String fichero, Object[][] datos) {
    Workbook workbook = new XSSFWorkbook();
    Sheet sheet = workbook.createSheet("TCap");
    CellStyle decimalStyle = getEstilo(workbook);
    int rownum = 0;
    int cellnum = 0;
    if (idExamen != null) {
      Row row = sheet.createRow(rownum++);
      Cell cell = row.createCell(1);
      cell.setCellValue("ID");
      cell = row.createCell(2);
      cell.setCellValue(idExamen.longValue());
      if (cursoDto != null) {
        cell = row.createCell(4);
        cell.setCellValue(cursoDto.getCodigo());
      }
    }
    for (Object[] fila : datos) {
      Row row = sheet.createRow(rownum++);
      cellnum = 0;
      for (Object obj : fila) {
        Cell cell = row.createCell(cellnum++);
        if (obj instanceof Integer || obj instanceof Long) {
          cell.setCellValue(((Number) obj).doubleValue());
        } else if (obj instanceof BigDecimal) {
          cell.setCellStyle(decimalStyle);
          cell.setCellValue(((BigDecimal) obj).doubleValue());
        } else {
          cell.setCellValue(obj == null ? null : obj.toString());
        }
      }
    }
    for (int i = 0; i < cellnum; i++) {
      sheet.autoSizeColumn(i);
    }
    try {
      FileOutputStream out = new FileOutputStream(fichero);
      workbook.write(out);
      out.flush();
      out.close();
      workbook.close();
    } catch (Exception e) {
      throw new ProcessException(Misc.buildString(Misc.getBundle("msg.errorFichero"), "\n" + e
          .getLocalizedMessage()), e);
    }
  }

  /**
   * Obtiene el número de decimales
   * 
   * @param workbook
   * @return  el estilo con decimales.
   */
  private CellStyle getEstilo(Workbook workbook) {
    CellStyle style = workbook.createCellStyle();
    DataFormat format = workbook.createDataFormat();
    String aux = "##0.";
    for (int i = 0; i < UserData.getInstance().getDecimalesNotas(); i++) {
      aux += "0";
    }
    style.setDataFormat(format.getFormat(aux));
    return style;
  }

  /**
   * Importa las notas de un documento.
   * 
   * @param idExamen  El identificador del examen.
   * @param fichero   Nombre del fichero.
   * @param dtos      Datos con el listado de alumnos
   * @throws InfrastructureException
   */
  @Override
  @Transactional
  public void importarNotasXls(Long idExamen, String fichero, List<AlumnoNotaDto> dtos) {
    try {
      actualizarNotas(fromExcel(idExamen, fichero), dtos);
    } catch (IOException e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Recuperar los datos del documento.
   * 
   * @param idExamen  El identificador del examen
   * @param fichero   Nombre del fichero.
   * @return  el listado de los datos.
   * @throws IOException
   */
  private List<Object[]> fromExcel(Long idExamen, String fichero) throws IOException {
    InputStream fileToRead = new FileInputStream(fichero);
    Workbook workbook = new XSSFWorkbook(fileToRead);
    Sheet sheet = workbook.getSheetAt(0);
    List<Object[]> lista = new ArrayList<>();
    // Cell C1 must hold the exam id written by toExcel. If it does not, the file is rejected.
    Number idXls = sheet.getRow(0).getCell(2).getNumericCellValue();
    if (!idExamen.equals(idXls.longValue())) { // El fichero no corresponde al examen
      workbook.close();
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.notas"));
    }
    sheet.rowIterator();
    // Reading starts at row index 4. That skips the id row, the column titles and the two count
    // rows written by toExcel.
    for (int i = 4; i <= sheet.getLastRowNum(); i++) {
      Object[] dato = new Object[2];
      Row row = sheet.getRow(i);
      if (row.getCell(NOTA_ID) != null && row.getCell(NOTA_ID).getCellType() == CellType.NUMERIC) {
        dato[NOTA_ID] = Double.valueOf(row.getCell(NOTA_ID).getNumericCellValue()).longValue();
        // A row is taken only when its blanks cell is numeric. The grade itself is read from the
        // grade column.
        if (row.getCell(BLANCOS).getCellType() == CellType.NUMERIC) {
          dato[1] = BigDecimal.valueOf(row.getCell(NOTA).getNumericCellValue());
          lista.add(dato);
        }
      }
    }
    workbook.close();
    return lista;
  }

  /**
   * Actualiza las notas con los datos del documento.
   * 
   * @param datos   Datos con el listado de alumnos
   * @param dtos    Notas de los alumnos a actualizar.
   */
  @Transactional
  private void actualizarNotas(List<Object[]> datos, List<AlumnoNotaDto> dtos) {
    boolean cabecera = true;
    for (Object[] o : datos) {
      try {
        for (AlumnoNotaDto dto : dtos) {
          if (Long.valueOf(o[NOTA_ID].toString()).equals(dto.getIdNota())) {
            dto.setNota((BigDecimal) o[1]);
            dto.setComparable("actualizar");
            cabecera = false;
            break;
          } else if (dto.getComparable() == null) {
            dto.setComparable("");
          }
        }
      } catch (ClassCastException cce) { // No se traspasa el error si es la cabecera
        if (!cabecera) {
          throw new InfrastructureException(MiscBase.buildParamString(
              "Ha sucedido un error con el alumno {0} o su nota {1}", o[0], o[1]));
        }
      }
    }
    Query query = entityManager.createQuery(
        "   UPDATE Nota" + "\n      SET nota = :nota" + "\n    WHERE id = :id\n");
    for (AlumnoNotaDto dto : dtos) {
      // Only grades found in the file are marked "actualizar". The others get an empty mark and
      // are not updated.
      if (dto.getComparable() != null && dto.getComparable().trim().length() > 0) {
        query.setParameter("nota", dto.getNota());
        query.setParameter("id", dto.getIdNota());
        query.executeUpdate();
      }
    }
  }

  /**
   * Interpretación de encuestas sin implementación; devuelve siempre null.
   * 
   * @param preguntas     Nº preguntas
   * @param respuestas    Nº respuestas
   * @param directorio    Directorio de los archivos escaneados.
   * @param multirespuesta  true si la pregunta puede tener más de una respuesta.
   * @param matricial     true si la encuesta es matricial.
   * @return
   */
  @Override
  public List<InterpretarDto> interpretarEncuesta(int preguntas, int respuestas, String directorio,
                                                  boolean multirespuesta, boolean matricial) {
    return null;
  }

  /**
   * Interpretación de formularios sin implementación; devuelve siempre true.
   * 
   * @param preguntas     Nº preguntas
   * @param respuestas    Nº respuestas
   * @param directorio    Directorio de los archivos escaneados.
   * @param resultados    Fichero de resultados.
   * @param tipo          Tipo de identificador.
   * @param multirespuesta
   * @param renombrar
   * @return
   */
  @Override
  public boolean interpretarFormulario(int preguntas, int respuestas, String directorio, String resultados,
                                        TipoIdentificacion tipo, boolean multirespuesta, boolean renombrar) {
    return true;
  }

  /**
   * Genera el fichero de estadísticas del examen a partir de una plantilla.
   * 
   * @param cursoDto    DTO CURSO
   * @param examen      Examen
   * @param formula
   * @param resultados  Tabla de respuestas correctas por pregunta.
   * @param fichero     Fichero de salida.
   * @param plantilla   Plantilla de estadísticas.
   * @throws Exception
   */
  @Override
  public void generarEstadisticas(CursoItemDto cursoDto, Examen examen, Formula formula, String[][] resultados,
                                  String fichero, String plantilla) throws Exception {
    Object[][] datos = exportarNotas(cursoDto, examen, false);
    Configuracion configuracion = examen.getModelos().iterator().next().getConfiguracion();
    TCapNotaExamen tn = new TCapNotaExamen();
    tn.setP27(UserData.getInstance().getValorEstadisticas());
    tn.setIdExamen(examen.getId().intValue());
    tn.setNombreExamen(examen.getDescripcion());
    tn.setNumPreguntas(configuracion.getPreguntas().length);
    tn.setNumRespuestas(configuracion.getRespuestas(0).length);
    tn.setNumAlumnos(datos.length - INI_ALUMNOS);
    List<Integer> respuestasOk = tn.getRespuestasOk();
    List<Integer> invalidadas = new ArrayList<>();
    List<Integer> posibles = new ArrayList<>();
    int numPregunta = 1;
    for (String[] resultado : resultados) {
      // Letters a to e become 1 to 5. Voided questions and questions with several correct answers
      // get 0 and are listed separately.
      if (resultado[1].equals("a")) {
        respuestasOk.add(1);
      } else if (resultado[1].equals("b")) {
        respuestasOk.add(2);
      } else if (resultado[1].equals("c")) {
        respuestasOk.add(3);
      } else if (resultado[1].equals("d")) {
        respuestasOk.add(4);
      } else if (resultado[1].equals("e")) {
        respuestasOk.add(5);
      } else if (resultado[1].equals("INVALIDADA")) {
        respuestasOk.add(0);
        invalidadas.add(numPregunta);
      } else if (resultado[1].contains(",")) { // Varias respuestas posibles
        respuestasOk.add(0);
        posibles.add(numPregunta);
      }
      numPregunta++;
    }
    TCapNotaExamenHead nh = tn.getTcapNotaExamenHead();
    for (int i = 0; i < tn.getNumPreguntas(); i++) {
      nh.getPreguntas().add("Pregunta " + (i + 1));
    }
    for (int i = 0; i < tn.getNumPreguntas(); i++) {
      tn.getRespuestasCorrectas().add(!invalidadas.contains(i + 1) && !posibles.contains(i + 1)
          ? ((Integer) datos[1][PREGUNTAS + i]).intValue() : 0);
    }
    List<TCapNotaExamenData> notas = tn.getTCapNotaExamenDatas();
    for (Object[] dato : datos) {
      if (dato[NOTA_ID] != null) { // Se omiten las filas de cabecera
        TCapNotaExamenData alumno = new TCapNotaExamenData();
        alumno.setId(((Long) dato[NOTA_ID]).intValue());
        alumno.setDi((String) dato[ID]);
        alumno.setNombre((String) dato[NOMBRE]);
        alumno.setAciertos((Integer) dato[ACIERTOS]);
        alumno.setFallos((Integer) dato[FALLOS]);
        alumno.setBlancos((Integer) dato[BLANCOS]);
        alumno.setNota((BigDecimal) dato[NOTA]);
        // Email and NIU come right after the question columns. Their offsets of 7 and 8 match the
        // CORREO and NIU positions of exportarNotas.
        alumno.setCorreo((String) dato[tn.getNumPreguntas() + 7]);
        alumno.setNiu((String) dato[tn.getNumPreguntas() + 8]);
        List<Integer> respuestas = alumno.getRespuestas();
        int columna = 0;
        for (Object aux : dato) {
          if (columna < PREGUNTAS) {
            columna++;
          } else {
            respuestas.add(aux == null ? null
                : invalidadas.contains(columna - 6) ? Math.abs((Integer) aux) : (Integer) aux);
            if (++columna == PREGUNTAS + tn.getNumPreguntas()) {
              break;
            }
          }
        }
        notas.add(alumno);
      }
    }
    if (formula.getCriterio() == TipoCriterio.FORMULA || formula.getCriterio() == TipoCriterio.PARAMETROS) {
      tn.setMaxNotaValue(formula.getNotaMaxima());
    }
    TCapXls xls = new TCapXls();
    xls.getData().setInfile(plantilla);
    xls.getData().setOutfile(fichero);
    xls.getData().setTn(tn);
    xls.getData().setWb1(new XSSFWorkbook());
    xls.getData().setParaGuayIngreso(UserData.getInstance().isEstadisticasEspeciales() && tn.getNumPreguntas() == 100);
    xls.getData().setInxParaguay(UserData.getInstance().getAlumnosEstadisticas());
    xls.doXls();
  }

  /**
   * Genera un examen a partir de la matriz de respuestas correctas de un documento.
   * 
   * @param idCurso     El identificador del curso.
   * @param descripcion
   * @param fecha       Fecha del examen.
   * @param respuestas  Nº de respuestas por pregunta.
   * @param fichero     Documento con las respuestas correctas por modelo.
   * @param formula
   * @return  el examen generado.
   */
  @Override
  @Transactional
  public Examen generarPruebaMatriz(Long idCurso, String descripcion, Date fecha, Integer respuestas, String fichero,
                                    Formula formula) {
    Map<Integer, List<String>> modelos = getModelosFromXlsx(fichero);
    List<PreguntaEnExamen> lista = cargarPreguntas(modelos.get(1), respuestas);
    Examen examen = Examen.builder().descripcion(descripcion).fecha(TCapMisc.toLocalDate(fecha)).curso(Curso.builder()
        .id(idCurso).build()).build();
    if (formula.getTotalPreguntas() == 0) {
      formula.setTotalPreguntas(lista.size());
    }
    examen.addFormula(formula);
    entityManager.persist(examen);
    guardarPreguntas(examen, lista);
    guardarModelos(examen, lista, modelos);
    return examen;
  }

  /**
   * Lee del documento las letras correctas de cada modelo, agrupadas por columna.
   * 
   * @param fichero   Nombre del fichero.
   * @return  las letras correctas por código de modelo.
   */
  private Map<Integer, List<String>> getModelosFromXlsx(String fichero) {
    try {
      Map<Integer, List<String>> modelos = new HashMap<>();
      XSSFWorkbook libro = new XSSFWorkbook(new FileInputStream(fichero));
      XSSFSheet hoja = libro.getSheetAt(0);
      Iterator<Row> rit = hoja.rowIterator();
      while (rit.hasNext()) {
        Row fila = rit.next();
        if (fila.getCell(0) != null && (fila.getCell(0).getCellType() != CellType.STRING
            || fila.getCell(0).getStringCellValue().length() != 0)) {
          Iterator<Cell> cit = fila.cellIterator();
          while (cit.hasNext()) {
            Cell celda = cit.next();
            // Se omite la numeración de la primera columna y lo que no es una letra
            if (celda.getColumnIndex() == 0 && celda.getCellType() == CellType.NUMERIC
                || celda.getStringCellValue().length() != 1) {
              continue;
            }
            List<String> respuestas = modelos.containsKey(celda.getColumnIndex())
                ? modelos.get(celda.getColumnIndex()) : new ArrayList<>();
            respuestas.add(celda.getStringCellValue());
            modelos.put(celda.getColumnIndex(), respuestas);
          }
        }
      }
      libro.close();
      long numRespuestas = 0L;
      // Every model must have the same number of letters.
      for (Integer codigo : modelos.keySet()) { // Todos los modelos deben tener las mismas preguntas
        if (numRespuestas == 0L) {
          numRespuestas = modelos.get(codigo).stream().count();
          continue;
        }
        if (numRespuestas != modelos.get(codigo).stream().count()) {
          throw new ProcessException(Misc.getBundle("ExamenRepository.error.matriz"));
        }
      }
      return modelos;
    } catch (IOException e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Crea las preguntas genéricas del modelo 1.
   * 
   * @param modelo1     Letras correctas del modelo 1.
   * @param respuestas  Nº de respuestas por pregunta.
   * @return  el listado de preguntas.
   */
  private List<PreguntaEnExamen> cargarPreguntas(List<String> modelo1, Integer respuestas) {
    List<PreguntaEnExamen> lista = new ArrayList<>();
    int i = 1;
    for (String correcta : modelo1) {
      PreguntaEnExamen pre = PreguntaEnExamen.builder().cuestion("Pregunta " + i).build();
      for (int j = 1; j <= respuestas; j++) {
        RespuestaEnExamen res = RespuestaEnExamen.builder().texto("Respuesta " + j).correcta(isCorrecta(correcta, j))
            .preguntaEnExamen(pre).comparable(String.valueOf(j)).build();
        pre.addRespuestaEnExamen(res);
      }
      lista.add(pre);
      i++;
    }
    return lista;
  }

  /**
   * Indica si la letra corresponde a la posición de la respuesta.
   * 
   * @param correcta  Letra correcta.
   * @param indice    Posición de la respuesta, empezando en 1.
   * @return  true si es la respuesta correcta.
   */
  private boolean isCorrecta(String correcta, int indice) {
    if (correcta.equals("a") && indice == 1 || correcta.equals("b") && indice == 2
        || correcta.equals("c") && indice == 3 || correcta.equals("d") && indice == 4
        || correcta.equals("e") && indice == 5) {
      return true;
    }
    return false;
  }

  /**
   * Guarda los modelos del examen generado desde la matriz.
   * 
   * @param examen    Examen
   * @param lista     Preguntas del modelo 1.
   * @param modelos   Letras correctas por código de modelo.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  private void guardarModelos(Examen examen, List<PreguntaEnExamen> lista, Map<Integer, List<String>> modelos) {
    int numPregunta = 0;
    Map<String, List<Long>> hCorrectas = new HashMap<>();
    // The model 1 questions are grouped by correct letter, and each group's order is shuffled.
    for (String letra : modelos.get(1)) { // Preguntas agrupadas por su letra correcta
      List<Long> idsPreguntas = hCorrectas.containsKey(letra) ? hCorrectas.get(letra) : new ArrayList<>();
      idsPreguntas.add(lista.get(numPregunta++).getId());
      Collections.shuffle(idsPreguntas);
      hCorrectas.put(letra, idsPreguntas);
    }
    for (Integer codigo : modelos.keySet()) {
      Configuracion cfg = new Configuracion(lista.size());
      numPregunta = 0;
      List<PreguntaEnExamen> preguntas = codigo == 1 ? new ArrayList<>(lista)
          : distribuirPreguntas(lista, hCorrectas, modelos.get(codigo), codigo);
      for (PreguntaEnExamen pre : preguntas) {
        List<RespuestaEnExamen> respuestas = pre.getRespuestasOrdenadas();
        Long[] idsRespuestas = new Long[respuestas.size()];
        for (int j = 0; j < respuestas.size(); j++) {
          idsRespuestas[j] = respuestas.get(j).getId();
        }
        cfg.setPregunta(numPregunta++, pre.getId(), idsRespuestas);
      }
      ModeloExamen modelo = ModeloExamen.builder().examen(examen).codigo(codigo).configuracion(cfg).build();
      entityManager.persist(modelo);
    }
  }

  /**
   * Ordena las preguntas de un modelo según sus letras correctas.
   * 
   * @param lista       Preguntas del modelo 1.
   * @param hCorrectas  Preguntas agrupadas por letra correcta.
   * @param modelo      Letras correctas del modelo.
   * @param codigo      Código del modelo.
   * @return  las preguntas del modelo.
   */
  private List<PreguntaEnExamen> distribuirPreguntas(List<PreguntaEnExamen> lista, Map<String, List<Long>> hCorrectas,
                                                     List<String> modelo, Integer codigo) {
    ArrayList<PreguntaEnExamen> preguntas = new ArrayList<>();
    String letra = null;
    // Each model works on its own copy of the groups. Taking a question for a letter uses it up
    // for that model, so each model needs the same letters in the same counts as model 1.
    Map<String, List<Long>> copia = hCorrectas.entrySet().stream()
        .collect(Collectors.toMap(h -> h.getKey(), h -> new ArrayList<>(h.getValue())));
    try {
      for (int i = 0; i < modelo.size(); i++) {
        letra = modelo.get(i);
        List<Long> idsPreguntas = copia.get(letra);
        Long idPregunta = idsPreguntas.removeFirst();
        for (PreguntaEnExamen pre : lista) {
          if (pre.getId().equals(idPregunta)) {
            preguntas.add(pre);
            break;
          }
        }
      }
      return preguntas;
    } catch (NoSuchElementException e) { // No quedan preguntas con esa letra correcta
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.matrizLetra", letra, String.valueOf(codigo)));
    }
  }

}
