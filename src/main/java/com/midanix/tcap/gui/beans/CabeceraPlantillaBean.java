package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * <code>CabeceraPlantillaBean</code> es una clase con todos los datos necesarios para representar la cabecera en las plantillas.
 *
 */
@XStreamAlias(value = "CabeceraPlantillaBean")
public class CabeceraPlantillaBean implements Serializable {

	/**
	 * Fixed serialization version; this bean has explicit accessors, so renaming a field also
	 * needs its getter and setter renamed.
	 */
	private static final long serialVersionUID = -7842236177782967200L;
	
	/**
	 * Each header setting comes in two copies with suffixes 1 and 2, one for each of the two
	 * header text lines.
	 */
	private boolean seleccionar;
	private boolean negrita1;
	private boolean negrita2;
	private boolean cursiva1;
	private boolean cursiva2;
	private boolean centrado1;
	private boolean centrado2;
	/**
	 * Font sizes are plain ints with no range check, so zero or negative values are stored as
	 * given.
	 */
	private int tamano1;
	private int tamano2;
	/**
	 * The image fields and texts have no constructor default and start out null.
	 */
	private String imagenSeleccionar;
	private String imagen;
	private String texto1;
	private String texto2;
	private String fuente1;
	private String fuente2;
	
	/**
	 * Constructor de la class {@code CabeceraPlantillaBean}
	 */
	public CabeceraPlantillaBean() {
		// The defaults give both text lines the same style: Arial, size 22, and no bold, italic or
		// centering.
		setSeleccionar(false);
		setFuente1("Arial");
		// Size 22 for line 1 matches line 2 below; change them together to keep both lines alike.
		setTamano1(22);
		setNegrita1(false);
		setCursiva1(false);
		setCentrado1(false);
		setFuente2("Arial");
		// Size 22 for line 2 matches line 1 above.
		setTamano2(22);
		setNegrita2(false);
		setCursiva2(false);
		setCentrado2(false);
	}

	/**
	 * Es seleccionar la fijación de la imagen
	 *
	 * @return Es seleccionar la fijación de la imagen
	 */
	public boolean isSeleccionar() {
		return seleccionar;
	}

	/**
	 * Es el texto número 1 en negrita
	 *
	 * @return Es el texto número 1 en negrita
	 */
	public boolean isNegrita1() {
		return negrita1;
	}

	/**
	 * Es el texto número 2 en negrita
	 *
	 * @return Es el texto número 2 en negrita
	 */
	public boolean isNegrita2() {
		return negrita2;
	}

	/**
	 * Es el texto número 1 en cursiva
	 *
	 * @return Es el texto número 1 en cursiva
	 */
	public boolean isCursiva1() {
		return cursiva1;
	}

	/**
	 * Es el texto número 2 en cursiva
	 *
	 * @return Es el texto número 2 en cursiva
	 */
	public boolean isCursiva2() {
		return cursiva2;
	}

	/**
	 * Es el texto número 1 en centrado
	 *
	 * @return Es el texto número 1 en centrado
	 */
	public boolean isCentrado1() {
		return centrado1;
	}

	/**
	 * Es el texto número 2 en centrado
	 *
	 * @return Es el texto número 2 en centrado
	 */
	public boolean isCentrado2() {
		return centrado2;
	}

	/**
	 * Tamaño de la fuente del texto número 1
	 *
	 * @return Tamaño de la fuente del texto número 1
	 */
	public int getTamano1() {
		return tamano1;
	}

	/**
	 * Tamaño de la fuente del texto número 2
	 *
	 * @return Tamaño de la fuente del texto número 2
	 */
	public int getTamano2() {
		return tamano2;
	}

	/**
	 * Imagen que aparecerá debajo de la cabecera (png, jpg, ...)
	 *
	 * @return Imagen que aparecerá debajo de la cabecera (png, jpg, ...)
	 */
	public String getImagenSeleccionar() {
		return imagenSeleccionar;
	}

	/**
	 * Imagen (Base64) que aparecerá a la izquierda de la cabecera
	 *
	 * @return Imagen (Base64) que aparecerá a la izquierda de la cabecera
	 */
	public String getImagen() {
		// Holds Base64 text rather than a file path, unlike imagenSeleccionar.
		return imagen;
	}

	/**
	 * Texto número 1 en la cabecera
	 *
	 * @return Texto número 1 en la cabecera
	 */
	public String getTexto1() {
		return texto1;
	}

	/**
	 * Texto número 2 en la cabecera
	 *
	 * @return Texto número 2 en la cabecera
	 */
	public String getTexto2() {
		return texto2;
	}

	/**
	 * Fuente del texto número 1
	 *
	 * @return Fuente del texto número 1
	 */
	public String getFuente1() {
		return fuente1;
	}

	/**
	 * Fuente del texto número 2
	 *
	 * @return Fuente del texto número 2
	 */
	public String getFuente2() {
		return fuente2;
	}

	/**
	 * Es seleccionar la fijación de la imagen
	 *
	 * @param seleccionar Es seleccionar la fijación de la imagen
	 */
	public void setSeleccionar(final boolean seleccionar) {
		this.seleccionar = seleccionar;
	}

	/**
	 * Es el texto número 1 en negrita
	 *
	 * @param negrita1 Es el texto número 1 en negrita
	 */
	public void setNegrita1(final boolean negrita1) {
		this.negrita1 = negrita1;
	}

	/**
	 * Es el texto número 2 en negrita
	 *
	 * @param negrita2 Es el texto número 2 en negrita
	 */
	public void setNegrita2(final boolean negrita2) {
		this.negrita2 = negrita2;
	}

	/**
	 * Es el texto número 1 en cursiva
	 *
	 * @param cursiva1 Es el texto número 1 en cursiva
	 */
	public void setCursiva1(final boolean cursiva1) {
		this.cursiva1 = cursiva1;
	}

	/**
	 * Es el texto número 2 en cursiva
	 *
	 * @param cursiva2 Es el texto número 2 en cursiva
	 */
	public void setCursiva2(final boolean cursiva2) {
		this.cursiva2 = cursiva2;
	}

	/**
	 * Es el texto número 1 en centrado
	 *
	 * @param centrado1 Es el texto número 1 en centrado
	 */
	public void setCentrado1(final boolean centrado1) {
		this.centrado1 = centrado1;
	}

	/**
	 * Es el texto número 2 en centrado
	 *
	 * @param centrado2 Es el texto número 2 en centrado
	 */
	public void setCentrado2(final boolean centrado2) {
		this.centrado2 = centrado2;
	}

	/**
	 * Tamaño de la fuente del texto número 1
	 *
	 * @param tamano1 Tamaño de la fuente del texto número 1
	 */
	public void setTamano1(final int tamano1) {
		// Accepted unchecked; a value of 0 or less is stored unchanged.
		this.tamano1 = tamano1;
	}

	/**
	 * Tamaño de la fuente del texto número 2
	 *
	 * @param tamano2 Tamaño de la fuente del texto número 2
	 */
	public void setTamano2(final int tamano2) {
		// Accepted unchecked; a value of 0 or less is stored unchanged.
		this.tamano2 = tamano2;
	}

	/**
	 * Imagen que aparecerá debajo de la cabecera (png, jpg, ...)
	 *
	 * @param imagenSeleccionar Imagen que aparecerá debajo de la cabecera (png, jpg, ...)
	 */
	public void setImagenSeleccionar(final String imagenSeleccionar) {
		this.imagenSeleccionar = imagenSeleccionar;
	}
	
	/**
	 * Imagen (Base64) que aparecerá a la izquierda de la cabecera
	 *
	 * @param imagen Imagen (Base64) que aparecerá a la izquierda de la cabecera
	 */
	public void setImagen(final String imagen) {
		// Expects Base64 image data; the content is not checked here.
		this.imagen = imagen;
	}
	
	/**
	 * Texto número 1 en la cabecera
	 *
	 * @param texto1 Texto número 1 en la cabecera
	 */
	public void setTexto1(final String texto1) {
		this.texto1 = texto1;
	}

	/**
	 * Texto número 2 en la cabecera
	 *
	 * @param texto2 Texto número 2 en la cabecera
	 */
	public void setTexto2(final String texto2) {
		this.texto2 = texto2;
	}

	/**
	 * Fuente del texto número 1
	 *
	 * @param fuente1 Fuente del texto número 1
	 */
	public void setFuente1(final String fuente1) {
		this.fuente1 = fuente1;
	}

	/**
	 * Fuente del texto número 2
	 *
	 * @param fuente2 Fuente del texto número 2
	 */
	public void setFuente2(final String fuente2) {
		this.fuente2 = fuente2;
	}

}
