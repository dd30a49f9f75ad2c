package com.jformdesigner.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.miginfocom.swing.MigLayout;

import org.junit.jupiter.api.Test;

class FormCreatorTest {

	@Test
	void construyeElFormularioYDaSusComponentesPorNombre() {
		final FormCreator formCreator = new FormCreator(FormLoader.load("jfd/PruebaFormulario.jfd"));
		final JPanel pnlGeneral = formCreator.createPanel();

		assertInstanceOf(MigLayout.class, pnlGeneral.getLayout());
		assertSame(pnlGeneral, formCreator.getPanel("pnlGeneral"));
		assertInstanceOf(TitledBorder.class, pnlGeneral.getBorder());
		assertSame(pnlGeneral, formCreator.getTextField("texNombre").getParent());
		assertEquals(12, formCreator.getTextField("texNombre").getColumns());
		assertFalse(formCreator.getTextField("texNombre").isEditable());
		assertEquals(SwingConstants.RIGHT, formCreator.getLabel("lblNombre").getHorizontalAlignment());
		assertInstanceOf(JTable.class, formCreator.getScrollPane("scrTemas").getViewport().getView());
		assertSame(formCreator.getTable("tblTemas"), formCreator.getScrollPane("scrTemas").getViewport().getView());
		// limpiarForm vacía cada JRadioButton a través de su grupo.
		final JToggleButton.ToggleButtonModel modelo = (JToggleButton.ToggleButtonModel) formCreator.getRadioButton("radSi").getModel();
		assertNotNull(modelo.getGroup());
		assertSame(modelo.getGroup(), ((JToggleButton.ToggleButtonModel) formCreator.getRadioButton("radNo").getModel()).getGroup());
		assertEquals(new Dimension(200, 80), ((HTMLEditorPane) formCreator.getComponent("htmlTexto")).getPreferredSize());
		final JPanel pnlCarga = formCreator.getPanel("pnlCarga");
		((CardLayout) pnlCarga.getLayout()).show(pnlCarga, "carga");
		assertTrue(formCreator.getProgressBar("pgbCarga").isVisible());
		assertFalse(formCreator.getLabel("lblEstado").isVisible());
	}

	@Test
	void createDaUnaInstanciaNuevaYRegistraSusComponentes() {
		final FormCreator formCreator = new FormCreator(FormLoader.load("jfd/PruebaFormulario.jfd"));
		final JPanel primero = (JPanel) formCreator.create("pnlOtro");
		final JButton btnPrimero = formCreator.getButton("btnOtro");
		final JPanel segundo = (JPanel) formCreator.create("pnlOtro");

		assertNotSame(primero, segundo);
		assertSame(segundo, formCreator.getButton("btnOtro").getParent());
		assertSame(primero, btnPrimero.getParent());
	}

	@Test
	void unNombreOUnFormularioQueNoExistenDanErrorConElNombre() {
		final FormCreator formCreator = new FormCreator(FormLoader.load("jfd/PruebaFormulario.jfd"));
		formCreator.createPanel();

		// AbstractAplDialog ignora el error de lblTitulo porque su mensaje lleva el nombre.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> formCreator.getLabel("lblTitulo")).getMessage()
				.contains("lblTitulo"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> formCreator.getButton("lblNombre")).getMessage()
				.contains("lblNombre"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> FormLoader.load("jfd/NoExiste.jfd")).getMessage()
				.contains("jfd/NoExiste.jfd"));
	}
}
