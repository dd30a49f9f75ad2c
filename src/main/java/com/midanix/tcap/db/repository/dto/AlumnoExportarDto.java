package com.midanix.tcap.db.repository.dto;

import com.midanix.components.type.TipoSexo;

import java.io.Serializable;

import lombok.Value;

/**
 * Immutable value; the generated constructor takes the fields in declaration order, so reordering
 * them changes every caller.
 */
@Value
public class AlumnoExportarDto implements Serializable {
    private static final long serialVersionUID = 3519935017920241299L;
    String dni;

    int identificador;

    String niu;

    String nombre;

    String apellidos;

    String correo;

    TipoSexo sexo;

    String movil;

    String observaciones;

    Long cursoId;

    /**
     * Devuelve el código del alumno que lo identifica (por ahora el DNI/OTRO DOCUMENTO)
     *
     * @return El código del alumno que lo identifica
     */
    public String getCodigo() {
        return dni;
    }

    /**
     * Devuelve el primer apellido del alumno
     *
     * @return El primer apellido del alumno
     */
    public String getApellido1() {
        // First space-separated token of apellidos; when there is no space the whole value is
        // returned.
        String aux[] = apellidos.split(" ");
        return aux[0];
    }

    /**
     * Devuelve el segundo apellido del alumno
     *
     * @return El segundo apellido del alumno
     */
    public String getApellido2() {
        // Splits on single spaces: more than two parts gives every part after the first ("A B C"
        // gives "B C"), two parts give the second, one part gives null.
        String aux[] = apellidos.split(" ");
        if (aux.length > 2) {
            String aux2 = "";
            for (int i = 1; i < aux.length; i++) {
                aux2 += aux[i] + " ";
            }
            return aux2.trim();
        } else {
            return aux.length == 1 ? null : aux[1];
        }
    }

    /**
     * Devuelve el nombre completo del alumno con formato APELLIDO1 APELLIDO2, NOMBRE
     *
     * @return El nombre completo del alumno
     */
    public String getNombreCompleto() {
        return apellidos + ", " + nombre;
    }

}
