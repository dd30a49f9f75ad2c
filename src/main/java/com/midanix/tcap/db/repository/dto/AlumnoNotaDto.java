/*
 * Carries one student's grade for an exam, in two shapes: one built from a recorded mark with
 * answer counts and a mail flag, one built from student and exam ids. Per-attempt grades live in a
 * lazily created twelve-slot array filled by setNota and read by getNotas, formatted with the
 * user's configured decimals; getNotaActa rounds the main grade to those same decimals.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class AlumnoNotaDto implements Serializable {
    private static final long serialVersionUID = 5298970647013344479L;

    /**
     * Attempts 0 to 11 get a slot in notas; higher attempts are not stored.
     */
    private static final int MAX_NOTAS = 12;

    /**
     * Static and mutable, so shared by every instance; setNota raises it to the highest
     * out-of-range attempt seen.
     */
    private static int MAX_INTENTO = MAX_NOTAS;

    private BigDecimal nota;

    private final Integer identificador;

    private final Long idAlumno;

    private final Long idExamen;

    private final Long idNota;

    private String dni;

    private final String codigoBarras;

    private boolean enviarCorreo;

    private int modelo;

    private int aciertos;

    private int blancos;

    private int fallos;

    private BigDecimal[] notas;

    private String nombre;

    private String apellidos;

    private String comparable;

    private String correo;

    private String error;

    /**
     * Leaves idAlumno and idExamen null.
     */
    public AlumnoNotaDto(String dni, Integer identificador, String nombre, String apellidos, boolean enviarCorreo, String correo,
            Long idNota, BigDecimal nota, String codigoBarras, int modelo, int aciertos, int blancos, int fallos) {
        this.dni = dni;
        this.identificador = identificador;
        this.nombre = nombre;
        this.apellidos = apellidos;
        this.enviarCorreo = enviarCorreo;
        this.correo = correo;
        this.idNota = idNota;
        this.nota = nota;
        this.codigoBarras = codigoBarras;
        this.modelo = modelo;
        this.aciertos = aciertos;
        this.blancos = blancos;
        this.fallos = fallos;
        this.idAlumno = null;
        this.idExamen = null;
    }

    /**
     * Leaves identifier, note id, barcode and mail null and counts at zero; with enviarCorreo
     * false, getCorreo returns null.
     */
    public AlumnoNotaDto(Long idAlumno, String dni, String nombre, String apellidos, BigDecimal nota, Long idExamen) {
        this.idAlumno = idAlumno;
        this.dni = dni;
        this.nombre = nombre;
        this.apellidos = apellidos;
        this.nota = nota;
        this.codigoBarras = null;
        this.idExamen = idExamen;
        this.identificador = null;
        this.idNota = null;
        this.correo = null;
        this.enviarCorreo = false;
        this.modelo = 0;
        this.aciertos = 0;
        this.blancos = 0;
        this.fallos = 0;
    }

    public String getNombreCompleto() {
        return TCapMisc.getTextoAlumno(apellidos, nombre);
    }

    /**
     * Replaces the Lombok getter, so the address is exposed only when enviarCorreo is set.
     */
    public String getCorreo() {
        return enviarCorreo ? correo : null;
    }

    /**
     * Example: intento 15 while MAX_INTENTO is 12 stores nothing and sets MAX_INTENTO to 15.
     */
    public void setNota(Integer intento, BigDecimal nota) {
        if (notas == null) {
            notas = new BigDecimal[MAX_NOTAS];
        }

        if (intento < MAX_NOTAS) {
            notas[intento] = nota;
        } else if (intento >= MAX_INTENTO) {
            MAX_INTENTO = intento;
        }
    }

    public String getNotas(Integer intento) {
        return notas == null || intento == null ? null : MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(),notas[intento]);
    }

    public BigDecimal getNotaActa() {
        // Rounds half up, so 6.755 with two decimals gives 6.76.
        return nota.setScale(UserData.getInstance().getDecimalesNotas(), RoundingMode.HALF_UP);
    }
}
