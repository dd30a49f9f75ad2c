/*
 * Holds one mutable set of values for a criterion test, with Lombok generating every getter and
 * setter, so all state lives in the fields. The no-argument constructor seeds five numbered rows
 * of valida flags, pregunta strings, respuesta and correcta values, while the acierto, fallo and
 * blanco counters and respuestas are left null until set.
 */
package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Makes XStream use this short name as the XML element instead of the fully qualified class name,
 * so the XML does not depend on the package.
 */
@XStreamAlias("ProbarCriterioBean")
public class ProbarCriterioBean implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 4999645742702663076L;

	/**
	 * The acierto, fallo and blanco fields come in numbered sets of six, one more than the
	 * five-row valida, pregunta, respuesta and correcta groups; the constructor never sets them,
	 * so they start as null.
	 */
	@Getter
	@Setter
	private Integer acierto1;

	@Getter
	@Setter
	private Integer acierto2;

	@Getter
	@Setter
	private Integer acierto3;

	@Getter
	@Setter
	private Integer acierto4;

	@Getter
	@Setter
	private Integer acierto5;

	@Getter
	@Setter
	private Integer acierto6;

	@Getter
	@Setter
	private Integer fallo1;

	@Getter
	@Setter
	private Integer fallo2;

	@Getter
	@Setter
	private Integer fallo3;

	@Getter
	@Setter
	private Integer fallo4;

	@Getter
	@Setter
	private Integer fallo5;

	@Getter
	@Setter
	private Integer fallo6;

	@Getter
	@Setter
	private Integer blanco1;

	@Getter
	@Setter
	private Integer blanco2;

	@Getter
	@Setter
	private Integer blanco3;

	@Getter
	@Setter
	private Integer blanco4;

	@Getter
	@Setter
	private Integer blanco5;

	@Getter
	@Setter
	private Integer blanco6;

	@Getter
	@Setter
	private Integer respuestas;

	@Getter
	@Setter
	private boolean valida1;

	@Getter
	@Setter
	private boolean valida2;

	@Getter
	@Setter
	private boolean valida3;

	@Getter
	@Setter
	private boolean valida4;

	@Getter
	@Setter
	private boolean valida5;

	/**
	 * Numbers kept as text; each row N has columns A to E.
	 */
	@Getter
	@Setter
	private String pregunta1A;

	@Getter
	@Setter
	private String pregunta2A;

	@Getter
	@Setter
	private String pregunta3A;

	@Getter
	@Setter
	private String pregunta4A;

	@Getter
	@Setter
	private String pregunta5A;

	@Getter
	@Setter
	private String pregunta1B;

	@Getter
	@Setter
	private String pregunta2B;

	@Getter
	@Setter
	private String pregunta3B;

	@Getter
	@Setter
	private String pregunta4B;

	@Getter
	@Setter
	private String pregunta5B;

	@Getter
	@Setter
	private String pregunta1C;

	@Getter
	@Setter
	private String pregunta2C;

	@Getter
	@Setter
	private String pregunta3C;

	@Getter
	@Setter
	private String pregunta4C;

	@Getter
	@Setter
	private String pregunta5C;

	@Getter
	@Setter
	private String pregunta1D;

	@Getter
	@Setter
	private String pregunta2D;

	@Getter
	@Setter
	private String pregunta3D;

	@Getter
	@Setter
	private String pregunta4D;

	@Getter
	@Setter
	private String pregunta5D;

	@Getter
	@Setter
	private String pregunta1E;

	@Getter
	@Setter
	private String pregunta2E;

	@Getter
	@Setter
	private String pregunta3E;

	@Getter
	@Setter
	private String pregunta4E;

	@Getter
	@Setter
	private String pregunta5E;

	@Getter
	@Setter
	private Integer respuesta1;

	@Getter
	@Setter
	private Integer respuesta2;

	@Getter
	@Setter
	private Integer respuesta3;

	@Getter
	@Setter
	private Integer respuesta4;

	@Getter
	@Setter
	private Integer respuesta5;

	@Getter
	@Setter
	private Integer correcta1;

	@Getter
	@Setter
	private Integer correcta2;

	@Getter
	@Setter
	private Integer correcta3;

	@Getter
	@Setter
	private Integer correcta4;

	@Getter
	@Setter
	private Integer correcta5;

	/**
	 * Only the pregunta D and E columns vary by row: D runs "1","0","1","0","1" and E runs
	 * "1","0","-1","1","0", while A, B and C are "1", "0" and "-1" in every row.
	 */
	public ProbarCriterioBean() {

		setValida1(true);
		setValida2(true);
		setValida3(true);
		setValida4(true);
		setValida5(true);

		setPregunta1A("1");
		setPregunta2A("1");
		setPregunta3A("1");
		setPregunta4A("1");
		setPregunta5A("1");

		setPregunta1B("0");
		setPregunta2B("0");
		setPregunta3B("0");
		setPregunta4B("0");
		setPregunta5B("0");

		setPregunta1C("-1");
		setPregunta2C("-1");
		setPregunta3C("-1");
		setPregunta4C("-1");
		setPregunta5C("-1");

		setPregunta1D("1");
		setPregunta2D("0");
		setPregunta3D("1");
		setPregunta4D("0");
		setPregunta5D("1");

		setPregunta1E("1");
		setPregunta2E("0");
		setPregunta3E("-1");
		setPregunta4E("1");
		setPregunta5E("0");

		// Every row starts with respuesta 4 and correcta 1.
		setRespuesta1(4);
		setRespuesta2(4);
		setRespuesta3(4);
		setRespuesta4(4);
		setRespuesta5(4);

		setCorrecta1(1);
		setCorrecta2(1);
		setCorrecta3(1);
		setCorrecta4(1);
		setCorrecta5(1);

	}
}
