package com.midanix.tcap.db.entity;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoParametro;
import com.midanix.tcap.gui.misc.UserData;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * <b>Entidad que modela la fórmula de correcci&oacute;n de un examen.</b>
 */
@Entity
@Table(name = "formula")
@org.hibernate.annotations.Table(
          appliesTo = "formula", comment = "Fórmula de corrección de un examen")
@DynamicInsert @DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Check(constraints = "tipo_criterio IN ('E', 'P', 'F', 'S', 'A') AND "
                     + "tipo_invalidado IN ('E', 'S', 'U') AND "
                     + "tipo_parametro IN ('1', '2')")
@NoArgsConstructor @ToString(exclude = "examen") @Getter @Setter
@Builder @AllArgsConstructor
public class Formula implements Serializable, Cloneable {

  /** Identificador unico de clase para comprobaciones de versiones de clases.*/
  private static final long serialVersionUID = -8017414643753548063L;

  /** Nombre de la variable que representa el n&uacute;mero de preguntas.    */
  private static final String NUM_PREGUNTAS = "N";

  /** Nombre de la variable que representa la nota m&aacute;xima a alcanzar.   */
  private static final String NOTA_MAXIMA = "V";

  /** Nombre de la variable que representa el n&uacute;mero de correctas.      */
  private static final String CORRECTAS = "C";

  /** Nombre de la variable que representa el n&uacute;mero de err&oacute;neas.*/
  private static final String ERRONEAS = "E";

  /** Nombre de la variable que representa el n&uacute;mero de blancos.        */
  private static final String BLANCOS = "B";

  /** Nombre de la variable que representa la penalizaci&oacute;n de fallo.    */
  private static final String PEN_ERRONEA = "P";

  /** Nombre de la variable que representa la penalizaci&oacute;n de blanco.   */
  private static final String PEN_BLANCO = "F";

  /** Nombre de la variable que representa el n&uacute;mero de respuestas.     */
  private static final String NUM_RESPUESTAS = "R";

  /** Definición de la fórmula para el criterio estándar.                      */
  private static final Formula ESTANDAR = new Formula();
  static {
    ESTANDAR.setCriterio(TipoCriterio.PARAMETROS);
    ESTANDAR.setParametro(TipoParametro.PESOS);
    ESTANDAR.setPesoFallo(-1);
    ESTANDAR.setPesoEnBlanco(0);
    ESTANDAR.setNotaMaxima(BigDecimal.TEN);
    ESTANDAR.setNotaMinima(BigDecimal.ZERO);
  }

  // ==== CLAVE PRIMARIA ====

  /** Identificador.                                                         */
  @Id
  @Column(updatable = false, nullable = false)
  @Setter(AccessLevel.NONE)
  private Long id;

  // ==== ATRIBUTOS ====

  /** Expresi&oacute;n de la f&oacute;rmula.                                 */
  @Column(name = "formula", length = 2048)
  @Size(max = 2048)
  private String formula;

  /** Nota m&aacute;xima que se puede conseguir en el examen.                */
  @Column(name = "nota_maxima", nullable = false, precision = 6, scale = 3)
  @ColumnDefault("0.000")
  @DecimalMax(value = "150.000")
  @DecimalMin(value = "-150.000")
  @Digits(integer = 3, fraction = 3)
  @NotNull
  @Builder.Default
  private BigDecimal notaMaxima = BigDecimal.ZERO;

  /** Nota tope en el caso de que no se supere el n&uacute;mero m&iacute;nimo
      de correctas.                                                          */
  @Column(name = "nota_maxima_suspenso", precision = 6, scale = 3)
  @ColumnDefault("0.000")
  @DecimalMax(value = "100.000")
  @DecimalMin(value = "-100.000")
  @Digits(integer = 3, fraction = 3)
  @Builder.Default
  private BigDecimal notaMaximaSuspenso = BigDecimal.ZERO;

  /** Nota m&iacute;nima que se puede conseguir en el examen.               */
  @Column(name = "nota_minima", precision = 6, scale = 3)
  @ColumnDefault("0.000")
  @DecimalMax(value = "100.000")
  @DecimalMin(value = "-100.000")
  @Digits(integer = 3, fraction = 3)
  @Builder.Default
  private BigDecimal notaMinima = BigDecimal.ZERO;

  /** Penalizaci&oacute;n por respuesta en blanco (se resta al total).       */
  @Column(name = "pen_blanco", nullable = false, precision = 6, scale = 3)
  @ColumnDefault("0.000")
  @DecimalMax(value = "100.000")
  @DecimalMin(value = "-100.000")
  @Digits(integer = 3, fraction = 3)
  @NotNull
  @Builder.Default
  private BigDecimal penalizacionEnBlanco = BigDecimal.ZERO;

  /** Penalizaci&oacute;n por respuesta fallada (se resta al total).         */
  @Column(name = "pen_fallo", nullable = false, precision = 6, scale = 3)
  @ColumnDefault("0.000")
  @DecimalMax(value = "100.000")
  @DecimalMin(value = "-100.000")
  @Digits(integer = 3, fraction = 3)
  @NotNull
  @Builder.Default
  private BigDecimal penalizacionFallo = BigDecimal.ZERO;

  /** N&uacute;mero de preguntas b&aacute;sicas.                             */
  @Column(name = "basicas", nullable = false, precision = 2)
  @ColumnDefault("0")
  @Digits(integer = 2, fraction = 0)
  @Max(value = 99)
  @Min(value = -99)
  @NotNull
  @Builder.Default
  private Integer basicas = 0;

  /** Requisito m&iacute;nimo de correctas. En caso de no cumplirlo la nota
      no supera la nota m&aacute;xima de suspenso.                           */
  @Column(name = "min_respuestas", precision = 2)
  @ColumnDefault("0")
  @Digits(integer = 2, fraction = 0)
  @Max(value = 99)
  @Min(value = -99)
  @Builder.Default
  private Integer minimoCorrectas = 0;

  /** Peso que van a tener las preguntas en blanco.
      0 para indicar que cuando la respuesta es en blanco no hay puntuaci&oacute;n
      ni positiva ni negativa. No se usa en todos los criterios.             */
  @Column(name = "peso_blanco", nullable = false, precision = 2)
  @ColumnDefault("0")
  @Digits(integer = 2, fraction = 0)
  @Max(value = 99)
  @Min(value = -99)
  @NotNull
  @Builder.Default
  private Integer pesoEnBlanco = 0;

  /** Peso que van a tener las preguntas falladas.
      0 para indicar que cuando la respuesta es fallada no hay puntuaci&oacute;n
      ni positiva ni negativa. No se usa en todos los criterios.             */
  @Column(name = "peso_fallo", nullable = false, precision = 2)
  @ColumnDefault("0")
  @Digits(integer = 2, fraction = 0)
  @Max(value = 99)
  @Min(value = -99)
  @NotNull
  @Builder.Default
  private Integer pesoFallo = 0;

  /** N&uacute;mero total de preguntas.                                      */
  @Column(name = "total_preguntas", nullable = false, precision = 3)
  @ColumnDefault("0")
  @Digits(integer = 3, fraction = 0)
  @Max(value = 999)
  @Min(value = 0)
  @NotNull
  @Builder.Default
  private Integer totalPreguntas = 0;

  /** Punto de corte de correctas para el criterio espec&iacute;fico.        */
  @Column(name = "corte", precision = 3)
  @ColumnDefault("0")
  @Digits(integer = 3, fraction = 0)
  @Max(value = 999)
  @Min(value = 0)
  @Builder.Default
  private Integer corte = 0;

  /** Criterio de c&aacute;lculo del examen                                  */
  @Column(name = "tipo_criterio", nullable = false, length = 1)
  @ColumnDefault("'E'")
  @NotNull
  @Type(type = "com.midanix.base.type.EnumType",
        parameters = {@Parameter(name = "enumClass",
           value = "com.midanix.tcap.db.type.TipoCriterio")})
  @Builder.Default
  private TipoCriterio criterio = TipoCriterio.ESTANDAR;

  /** Criterio a seguir sobre las preguntas anuladas.                        */
  @Column(name = "tipo_invalidado", nullable = false, length = 1)
  @ColumnDefault("'S'")
  @NotNull
  @Type(type = "com.midanix.base.type.EnumType",
        parameters = {@Parameter(name = "enumClass",
           value = "com.midanix.tcap.db.type.TipoInvalidado")})
  @Builder.Default
  private TipoInvalidado invalidado = TipoInvalidado.SI_CONTESTA_SUMA;

  /** Tipo de par&aacute;metros de inclusi&oacute;n de par&aacute;metros
      relativos a pesos y penalizaci&oacute;n.                               */
  @Column(name = "tipo_parametro", nullable = false, length = 1)
  @ColumnDefault("'1'")
  @NotNull
  @Type(type = "com.midanix.base.type.EnumType",
        parameters = {@Parameter(name = "enumClass",
           value = "com.midanix.tcap.db.type.TipoParametro")})
  @Builder.Default
  private TipoParametro parametro = TipoParametro.PENALIZACION;

  /** Indica si la penalizaci&oacute;n es un porcentaje.                     */
  @Column(name = "es_penalizacion_porcentaje", nullable = false, length = 1)
  @ColumnDefault("'F'")
  @NotNull
  @Type(type = "true_false")
  @Builder.Default
  private boolean penalizacionPorcentaje = false;

  // ==== ASOCIACIONES ====

  /** Examen asociado.                                                       */
  @OneToOne
  @JoinColumn(name = "id", foreignKey = @ForeignKey(name = "for_fk_examen"))
  @MapsId
  private Examen examen;

  /**
   * Realiza el c&aacute;lculo de la nota sobre la correcci&oacute;n.
   * @param corr Correcci&oacute;n base para el c&aacute;lculo.
   * @param eliminadas N&uacute;mero de preguntas sin validas.
   * @return La nota gnerada por la f&oacute;rmula.
   */
  public BigDecimal calcular(final Correccion corr, final int eliminadas) {
    // The length of the first row of getResultados() is passed as respuestas, so the correction
    // must have at least one row.
    return calcular(corr.getResultados()[0].length,
                    corr.getAciertos(),
                    corr.getFallos(),
                    corr.getBlancos(),
                    eliminadas);
  }

  /**
   * Realiza el c&aacute;lculo de la nota seg&uacute;n los param&acute;etros
   * recibidos.
   *
   * @param respuestas N&uacute;mero de contestadas.
   * @param numCorrectas N&uacute;mero de correctas.
   * @param numFallidas N&uacute;mero de fallos.
   * @param numEnBlanco N&uacute;mero de blancos.
   * @param eliminadas Preguntas anuladas.
   * @return La nota generada por la corrección.
   */
  public BigDecimal calcular(final Integer respuestas,
                             final Integer numCorrectas,
                             final Integer numFallidas,
                             final Integer numEnBlanco,
                             final Integer eliminadas) {
    BigDecimal ret;
    int correctas = (numCorrectas == null ? 0 : numCorrectas);
    int fallidas = (numFallidas == null ? 0 : numFallidas);
    int enBlanco = (numEnBlanco == null ? 0 : numEnBlanco);
    // Annulled questions are not part of this total.
    int total = correctas + fallidas + enBlanco;
    // With no counted answers there is no grade, and null is returned before any criterion is
    // applied. A null count is treated as 0.
    if (total == 0) {
      return null;
    }
    switch (criterio) {
      // Estándar
      case ESTANDAR:
        ret = calcularEstandar(respuestas, correctas, fallidas, enBlanco, total);
        break;
      // Parametros
      case PARAMETROS:
        ret = calcularParametros(respuestas, correctas, fallidas, enBlanco, total);
        break;
      // Formula
      case FORMULA:
        ret = calcularFormula(formula, respuestas, correctas,
                              fallidas, enBlanco, total);
        break;
      // Criterio especifico
      case ESPECIFICO:
        ret = calcularEspecifico(correctas, fallidas, enBlanco, total);
        break;
      // Caso no definido
      default:
        // Any criterio without a case here throws instead of producing a grade.
        throw new NotImplementedException("criterio", criterio);
    }
    return ret;
  }

  /**
   * Realiza el c&aacute;lculo para el criterio est&aacute;ndar.
   *
   * @param respuestas N&uacute;mero de contestadas.
   * @param correctas N&uacute;mero de correctas.
    * @param fallidas N&uacute;mero de fallos.
   * @param enBlanco N&uacute;mero de blancos.
   * @param total Total de preguntas del examen.
   * @return La nota asociada a la corrección estándar.
    */
  private BigDecimal calcularEstandar(final Integer respuestas, final Integer correctas,
                                      final Integer fallidas, final Integer enBlanco,
                                      final Integer total) {
    // The shared static ESTANDAR takes this exam's minimum grade and keeps it after the call.
    // Every other value of the standard criterion stays fixed: weights with pesoFallo -1, maximum
    // 10.
    ESTANDAR.setNotaMinima(getNotaMinima());
    return ESTANDAR.calcular(respuestas, correctas, fallidas, enBlanco, 0);
  }

  /**
   * Realiza el c&aacute;lculo para la f&oacute;rmula creada por el usuario.
   *
   * @param respuestas N&uacute;mero de contestadas.
   * @param correctas N&uacute;mero de correctas.
   * @param fallidas N&uacute;mero de fallos.
   * @param enBlanco N&uacute;mero de blancos.
   * @param total Total de preguntas del examen.
   * @return La nota asociada a la corrección seg&uacute;n la fórmula.
   */
  private BigDecimal calcularFormula(final String formula, final Integer respuestas,
                                     final Integer correctas, final Integer fallidas,
                                     final Integer enBlanco, final Integer total) {
    // La fórmula se evalúa como una expresión Javascript
    ScriptEngine engine = new ScriptEngineManager().getEngineByName("graal.js");
    // Solo se permite el cálculo Javascript, sin acceso a clases Java ni a E/S
    Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
    // These polyglot options are read when the engine first evaluates, so they must be put before
    // eval. A new engine is built on every call, so nothing defined by one expression reaches the
    // next.
    bindings.put("polyglot.js.allowHostAccess", false);
    bindings.put("polyglot.js.allowHostClassLookup", false);
    bindings.put("polyglot.js.allowIO", false);
    bindings.put("polyglot.js.allowNativeAccess", false);
    bindings.put("polyglot.js.allowCreateThread", false);
    bindings.put("polyglot.js.allowAllAccess", false);
    // Se reemplazan los blancos / erroneas si es un valor fijo
    Integer auxErroneas = fallidas;
    Integer auxBlancos = enBlanco;
    // Whole-group counting applies only when the penalty is a fixed amount, and only when the
    // expression contains E/P or B/F once whitespace is removed.
    if (!isPenalizacionPorcentaje()) {
      String aux = StringUtils.deleteWhitespace(formula);
      // Only complete groups of P errors count. Fallidas is divided by P and truncated toward
      // zero, then multiplied back, so 7 errors with P = 3 give E = 6 and E/P = 2. A zero P makes
      // the division throw ArithmeticException.
      if (aux.contains("E/P")) {
        auxErroneas = (new BigDecimal(fallidas)
            .divide(getPenalizacionFallo(), RoundingMode.DOWN).intValue()
                * getPenalizacionFallo().intValue());
      }
      if (aux.contains("B/F")) {
        auxBlancos = (new BigDecimal(enBlanco)
            .divide(getPenalizacionEnBlanco(), RoundingMode.DOWN).intValue()
                * getPenalizacionEnBlanco().intValue());
      }
    }
    // Se sustituyen las variables por sus valores
    String aux = formula
        .replace(NUM_PREGUNTAS, total.toString())
        .replace(NOTA_MAXIMA, getNotaMaxima().toString())
        .replace(CORRECTAS, correctas.toString())
        .replace(ERRONEAS, auxErroneas.toString())
        .replace(BLANCOS, auxBlancos.toString())
        .replace(PEN_ERRONEA, getPenalizacionFallo().toString())
        .replace(PEN_BLANCO, getPenalizacionEnBlanco().toString())
        .replace(BLANCOS, enBlanco.toString())
        .replace(NUM_RESPUESTAS, respuestas.toString());
    try {
      // A result of NaN or Infinity, for example from a division by zero in the expression, makes
      // BigDecimal.valueOf throw NumberFormatException, which is reported as Formula.numerico.
      BigDecimal nota = BigDecimal.valueOf(((Number) engine.eval(aux)).doubleValue())
                                  .setScale(UserData.getInstance().getDecimalesNotas().intValue(),
                                            RoundingMode.HALF_UP);
      // The floor is compared after rounding to the user's decimals. A null notaMinima means there
      // is no floor.
      if (notaMinima == null || nota.compareTo(notaMinima) >= 0) {
        return nota;
      } else {
        return notaMinima;
      }
    } catch (NumberFormatException exc) {
      throw new ProcessException(Misc.getBundle("Formula.numerico"));
    } catch (ScriptException exc) {
      throw new ProcessException(Misc.getBundle("Formula.error",
                                                formula, aux));
    }
  }

  /**
   * Realiza el c&aacute;lculo para el criterio de par&aacute;metros.
   *
   * @param respuestas N&uacute;mero de contestadas.
   * @param correctas N&uacute;mero de correctas.
   * @param fallidas N&uacute;mero de fallos.
   * @param enBlanco N&uacute;mero de blancos.
   * @param total Total de preguntas del examen.
   * @return La nota asociada a la corrección calculada con el criterio
   * de par&aacute;metros.
   */
  private BigDecimal calcularParametros(final int respuestas, final int correctas,
                                        final int fallidas, final int enBlanco,
                                        final int total) {
    // Decimales de los cálculos intermedios
    final int MAX_DECIMALES = 6;
    // Intermediate quotients keep 6 decimals with HALF_UP. Only the returned grade is rounded to
    // the user's configured decimals.
    BigDecimal nota = BigDecimal.valueOf(correctas)
                                .divide(BigDecimal.valueOf(total), MAX_DECIMALES,
                                        RoundingMode.HALF_UP);
    // Pesos
    if (parametro == TipoParametro.PESOS) {
      // Peso del fallo
      if (pesoFallo < 0) {
        // With a negative weight each error subtracts 1 / (total * (respuestas + pesoFallo)). With
        // the standard weight of -1, respuestas = 4 and total = 10, each error takes off 1/30, one
        // third of a correct answer. For example 6 correct and 3 errors give 0.6 - 0.1 = 0.5,
        // which becomes 5 out of 10.
        nota = nota.subtract(BigDecimal.valueOf(fallidas)
                                       .divide(BigDecimal.valueOf(total * (respuestas + pesoFallo)),
                                               MAX_DECIMALES, RoundingMode.HALF_UP));
      } else if (pesoFallo > 0) {
        // With a positive weight, pesoFallo errors cancel one correct answer. Weight 2 and total
        // 10 make each error subtract 0.05.
        nota = nota.subtract(BigDecimal.valueOf(fallidas)
                                       .divide(BigDecimal.valueOf(total * (pesoFallo)),
                                               MAX_DECIMALES, RoundingMode.HALF_UP));
      }
      // Peso del blanco
      if (pesoEnBlanco < 0) {
        nota = nota.subtract(BigDecimal.valueOf(enBlanco)
                                       .divide(BigDecimal.valueOf(total * (respuestas + pesoEnBlanco)),
                                               MAX_DECIMALES, RoundingMode.HALF_UP));
      } else if (pesoEnBlanco > 0) {
        nota = nota.subtract(BigDecimal.valueOf(enBlanco)
                                       .divide(BigDecimal.valueOf(total * (pesoEnBlanco)),
                                               MAX_DECIMALES, RoundingMode.HALF_UP));
      }
    }
    // Nota máxima
    nota = nota.multiply(notaMaxima);
    // Penalización
    if (parametro == TipoParametro.PENALIZACION) {
      // The penalties are subtracted after scaling to notaMaxima, so they are expressed in grade
      // points. A penalty of 0.25 with 3 errors removes 0.75.
      if (penalizacionFallo.compareTo(BigDecimal.ZERO) != 0) {
        nota = nota.subtract(penalizacionFallo.multiply(BigDecimal.valueOf(fallidas)));
      }
      if (penalizacionEnBlanco.compareTo(BigDecimal.ZERO) != 0) {
        nota = nota.subtract(penalizacionEnBlanco.multiply(BigDecimal.valueOf(enBlanco)));
      }
    }
    // Mínimas correctas
    if (minimoCorrectas > correctas) {
      // La nota no supera la nota máxima de suspenso
      if (nota.compareTo(notaMaximaSuspenso) > 0) {
        nota = notaMaximaSuspenso;
      }
    }
    // Mínimo
    if (notaMinima != null && nota.compareTo(notaMinima) < 0) {
      nota = notaMinima;
    }
    return nota.setScale(UserData.getInstance().getDecimalesNotas().intValue(),
                         RoundingMode.HALF_UP);
  }

  /**
   * Realiza el c&aacute;lculo para el criterio espec&iacute;fico.
   *
   * @param correctas N&uacute;mero de correctas.
   * @param fallidas N&uacute;mero de fallos.
   * @param enBlanco N&uacute;mero de blancos.
   * @param total Total de preguntas del examen.
   * @return La nota asociada a la corrección calculada con el criterio espec&iacute;fico.
   */
  private BigDecimal calcularEspecifico(final int correctas, final int fallidas,
                                        final int enBlanco, final int total) {
    // Decimales de los cálculos intermedios
    final int MAX_DECIMALES = 6;
    // The net score is correct answers minus errors divided by penalizacionFallo, never below
    // zero. For example 30 correct, 6 errors and P = 3 give 28. With total 50 and corte 25 that
    // yields 5 + 5 * 3 / 25 = 5.6.
    // A zero penalizacionFallo subtracts nothing for errors.
    BigDecimal aux = BigDecimal.valueOf(correctas);
    if (penalizacionFallo.compareTo(BigDecimal.ZERO) != 0) {
      aux = aux.subtract(BigDecimal.valueOf(fallidas)
                                   .divide(penalizacionFallo, MAX_DECIMALES,
                                           RoundingMode.HALF_UP));
    }
    if (aux.compareTo(BigDecimal.ZERO) == -1) {
      aux = BigDecimal.ZERO;
    }
    BigDecimal nota = BigDecimal.ZERO;
    // Bajo el umbral (0 a 5)
    if (aux.intValue() < corte) {
       nota = BigDecimal.valueOf(5) .multiply(aux)
                        .divide(BigDecimal.valueOf(corte), MAX_DECIMALES, RoundingMode.HALF_UP);
    } else {
      // Sobre el umbral (5 a 10)
      nota = BigDecimal.valueOf(5).multiply(aux.subtract(BigDecimal.valueOf(corte)))
                       .divide(BigDecimal.valueOf(total - corte),
                               MAX_DECIMALES, RoundingMode.HALF_UP)
                       .add(BigDecimal.valueOf(5));
    }
    return nota.setScale(UserData.getInstance().getDecimalesNotas().intValue(),
                         RoundingMode.HALF_UP);
  }

  @Override
  public int hashCode() {
    // Every entity without an id hashes to 31, and the hash changes once an id is assigned. An
    // instance put into a hash set before it has an id is not found there afterwards.
    if (id != null) {
      return (int) (id * 12345);
    } else {
      return 31;
    }
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // getClass() must match exactly, so an instance of a subclass, such as a Hibernate proxy, is
    // never equal to a plain Formula.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Formula other = (Formula) obj;
    // Two distinct instances are equal only when both have the same non-null id. Without an id, an
    // instance equals only itself.
    if (id != null && id.equals(other.getId())) {
      return true;
    }
    return false;
  }

}// class Formula
