package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;

/**
 * <code>ConsultarEstadisticasBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>consultarEstadisticas</code>.
 *
 */
@XStreamAlias(value = "ConsultarEstadisticasBean")
public class ConsultarEstadisticasBean implements Serializable {

	/**
	 * Fixed serialization version for this bean.
	 */
	private static final long serialVersionUID = 7310584805647454753L;

	/**
	 * Archivo con las estadisticas (*.pptx)
	 * 
	 * @return Archivo con las estadisticas (*.pptx)
	 */
	@Getter
	private String estadisticas;
	
	/**
	 * Tipo de grafica (Circular, Barra).
	 * 
	 * @return Tipo de grafica (Circular, Barra).
	 */
	@Getter
	private TCapMisc.TipoGrafica tipoGrafica;
	
	/**
	 * Constructor de la class {@code ConsultarEstadisticasBean}
	 */
	public ConsultarEstadisticasBean() {
		// The pie chart is the default chart type.
		setTipoGrafica(TCapMisc.TipoGrafica.CIRCULAR);
		// The default output is a .pptx named from the localized bundle key, placed in the
		// platform's default documents directory; this reads the file system when the bean is
		// built.
		setEstadisticas(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), Misc.getBundle("ConsultarEstadisticas.estadisticas", new String[0])+".pptx").toString());
	}
	
	/**
	 * Archivo con las estadisticas (*.pptx)
	 *
	 * @param estadisticas Archivo con las estadisticas (*.pptx)
	 */
	public void setEstadisticas(final String estadisticas) {
		// No check that the extension is .pptx; any path is stored.
		this.estadisticas = estadisticas;
	}
	
	/**
	 * Tipo de grafica (Circular, Barra).
	 *
	 * @param tipoGrafica Tipo de grafica (Circular, Barra).
	 */
	public void setTipoGrafica(final TCapMisc.TipoGrafica tipoGrafica) {
		this.tipoGrafica = tipoGrafica;
	}
	
}
