package com.midanix.tcap.gui.tools;

import com.midanix.tcap.db.entity.image.CorregirErrorImagen;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import lombok.Getter;

/**
 * Clase que almacena toda la información necesaria para el proceso de correción de exámenes.
 *
 */
public class FalloCorreccion {
	/** Resultado de la lectura del examen. */
	@Getter
	private final ExResultado	resultado;
	/** Identificador Error. */
	@Getter
	private final Long			idError;
	/** Mensaje del error. */
	@Getter
	private final String		mensaje;
	/** Tipo de Error. false -> no recuperable */
	@Getter
	private final boolean		corregible;
	/** Imagen del error. */
	@Getter
	private final String		fichero;
	/** Conjunto de error de este examen */
	private final CorregirErrorImagen imagen;

	/**
	 * Cosntructor.
	 * @param resultado Resultado de exámen leido.
	 * @param idError Identificador del error en la base de datos si 0 => Examen correcto.
	 * @param mensaje Mensaje informativa del error.
	 * @param fichero Path donde se encuentra la imagen.
	 * @param imagen Conjunto de imágenes asociadas al error.
	 * @param corregible si no es corregible es una imagen errónea.
	 */
	public FalloCorreccion(final ExResultado resultado, final Long idError, final String mensaje, final String fichero, final CorregirErrorImagen imagen, final boolean corregible) {
		this.resultado = resultado;
		this.idError = idError;
		this.mensaje = mensaje;
		this.fichero = fichero;
		this.imagen  = imagen;
		this.corregible = corregible;
	}

	/**
	 * Datos de resultado leido.
	 * @return el resultado del examen leido.
	 */
	public List<ExResultado> getDatos() {
		final List<ExResultado> lista = new ArrayList<>();
		lista.add(resultado);
		
		return lista;
	}
	
	/**
	 * Obtiene el icono para mostrar por pantalla el problema con el examen corregido.
	 * @return el icono generado o si es null no se pudo hacer o no hay imagen asociada.
	 */
	public ImageIcon getImageIcon() {
		// A CorregirErrorImagen takes priority over the file path; null comes back only when both
		// are absent.
		return (imagen == null && fichero == null) ? null : imagen != null ? imagen.getImagenIcon() : new ImageIcon(fichero);
	}
	
	/**
	 * Añade el dni y el modelo al resultado para la postcorrección.
	 * @param dni el dni leido.
	 * @param modelo el modelo leido.
	 */
	public void setData(final String dni, final Integer modelo) {
		// These setters write into the shared ExResultado, so the change is visible through
		// getDatos() and getResultado().
		resultado.getExamen().getDni().setDni(dni);
		resultado.getExamen().setTipo(modelo);
	}

	/**
	 * Añade el código de barras al exámen y el dni.
	 * @param codigoBarras el código de barras asociado al exámen.
	 * @param dni el dni leida.
	 */
	public void setDataOposiciones(final String codigoBarras, final String dni) {
		resultado.getExamen().getNombre().setNombre(codigoBarras);
		resultado.getExamen().getDni().setDni(dni);
	}
	
	/******************************
	 * Select definition identificacion.
	 ******************************
	 * @param identificacion Identificador que se desea obtener.
	 * @return el dato solicitado dentro del examen.
	 */
	public String getIdentificador(final TipoIdentificacion identificacion) {
		// Any identification type other than CODIGO_BARRAS returns the DNI.
		return identificacion == TipoIdentificacion.CODIGO_BARRAS ? resultado.getExamen().getNombre().getNombre() : resultado.getExamen().getDni().getDni();
	}
	
	/**
	 * @return el modelo asociado al examen si está asociado o 0.
	 */
	public Integer getModelo() {
		return resultado.getExamen().getTipo();
	}
}
