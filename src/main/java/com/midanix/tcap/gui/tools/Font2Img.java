package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import lombok.Getter;
import lombok.Setter;

/**
 * Clase para imprimir cadenas de texto en un fichero imagen.
 * 
 *
 */
@Getter
public class Font2Img {

	/** Factor de escala de las fuentes para mejorar la calidad. */
	private static final int FACTOR = 4;

	/** Alto máximo de la imagen. */
	private static final int MAX_IMG_HEIGHT = 320;

	/** Ancho máximo de la imagen. */
	private static final int MAX_IMG_WIDTH  = 400;
	
	/** Alto de la imagen final. */
	public static final int ALTO            = 320;
	
	/** Ancho de la imagen final. */
	public static final int ANCHO           = 2800;
	
	/** Nombre del fichero. */
	@Setter
	private String           fileName;
	/** Tipo del fichero. */
	@Setter
	private String           fileType;
	/** Primer texto. */
	private String           txt1;
	/** SEgundo texto. */
	private String           txt2           = "";
	/** Primera fuente. */
	private Font             font1;
	/** Segunda fuente. */
	private Font             font2;
	/** Indica si se debe centrar el texto. */
	@Setter
	private boolean          center1;
	/** Indica si se debe centrar el texto. */
	@Setter
	private boolean          center2;
	/** Imagen si existe. */
	@Setter
	private BufferedImage imgBuffer      = null;
	/** Image si existe. */
	private Image            image       = null;
	/** Ancho de la imagen. */
	private int              imgW        = MAX_IMG_WIDTH;
	/** Alto de la imagen. */
	private int              imgH        = MAX_IMG_HEIGHT;
	
	/**
	 * COnstructor.
	 * @param fileName nombre del fichero final.
	 * @param txt1 primer texto.
	 * @param txt2 segundo texto.
	 * @param font1 primera fuente.
	 * @param font2 segunda fuente.
	 * @param center1 indica si debe ir centrado el texto 1.
	 * @param center2 indica si debe ir centrado el texto 2.
	 * @param img imagen si existe asociada.
	 */
	public Font2Img(final String fileName, final String txt1, final String txt2, final Font font1, final Font font2, 
						final boolean center1, final boolean center2, final Image img) {
		super();
		
		// Nombre ficherio sin extensión
		setFileName(fileName);
		setTxt1(txt1);
		setTxt2(txt2);
		setFont1(font1);
		setFont2(font2);
		setCenter1(center1);
		setCenter2(center2);
		setImage(img);
	}

	/**
	 * Constructor.
	 * @param fileName nombre del fichero final.
	 * @param fileType tipo del fichero final.
	 * @param txt1 primer texto.
	 * @param txt2 segundo texto.
	 * @param font1 primra fuente.
	 * @param font2 segunda fuente.
	 * @param img image a mostrara.
	 * @param imgW ancho de la imagen.
	 * @param imgH alto de la imagen.
	 */
	public Font2Img(final String fileName, final String fileType, final String txt1, final String txt2, final Font font1, 
						final Font font2, final BufferedImage img, final int imgW, final int imgH) {
		super();
		
		// Nombre ficherio sin extensión
		setFileName(fileName);
		setFileType(fileType);
		setTxt1(txt1);
		setTxt2(txt2);
		setFont1(font1);
		setFont2(font2);
		setImgBuffer(img);
		setImgW(imgW);
		setImgH(imgH);
	}

	public void setTxt1(final String txt1) {
		// Null or empty text becomes a single space, so the string bounds and drawString never get
		// an empty or null string.
		this.txt1 = txt1 != null && !"".equals(txt1) ? txt1 : " ";
	}
	
	public void setTxt2(final String txt2) {
		this.txt2 = txt2 != null && !"".equals(txt2) ? txt2 : " ";
	}
	
	public void setFont1(final Font font) {
		// Fonts are stored at four times their size, for example 16 becomes 64, so every
		// measurement below uses the scaled size.
		this.font1 = font.deriveFont((float) (font.getSize() * FACTOR));
	}
	
	public void setFont2(final Font font) {
		this.font2 = font.deriveFont((float) (font.getSize() * FACTOR));
	}

	/**
	 * Settear una imagen y recalcula el escalado.
	 * @param image
	 */
	public void setImage(final Image image) {
		this.image = image;
		escalarImagen(image);
	}
	
	/**
	 * Escala la imagen
	 * @param image imagen a escalar
	 */
	public void escalarImagen(final Image image) {
		setImgBuffer(null);
		
		if (image == null) {
			setImgH(0);
			setImgW(0);
		} else {
			Rectangle escala = MiscBase.scaleDimension(new Rectangle(image.getWidth(null), image.getHeight(null)), MAX_IMG_WIDTH, MAX_IMG_HEIGHT);
			
			// Only images smaller than the 400x320 box are enlarged: first to width 400, then cut
			// back to height 320 if that gets too tall. For 200x100 this gives 400x200; for 100x90
			// it gives 400x360 and then 355x320.
			if (image.getWidth(null) < MAX_IMG_WIDTH && image.getHeight(null) < MAX_IMG_HEIGHT) {
				if (escala.width < MAX_IMG_WIDTH) {
					// Integer division truncates the derived side.
					escala = new Rectangle(MAX_IMG_WIDTH, MAX_IMG_WIDTH * image.getHeight(null) / image.getWidth(null));
				}
				if (escala.height > MAX_IMG_HEIGHT) {
					escala = new Rectangle(MAX_IMG_HEIGHT * image.getWidth(null) / image.getHeight(null), MAX_IMG_HEIGHT);
				}
			}
			
			setImgBuffer(null);
			setImgW(escala.width);
			setImgH(escala.height);
		}
	}

	public void setImgW(final int imgW) {
		this.imgW = imgW;
		// Setters clamp to the maximum but not below it, so negative or zero values pass through.
		if (imgW > MAX_IMG_WIDTH) {
			this.imgW = MAX_IMG_WIDTH;
		}
	}

	public void setImgH(int imgH) {
		this.imgH = imgH;
		if (imgH > MAX_IMG_HEIGHT) {
			this.imgH = MAX_IMG_HEIGHT;
		}
	}

	/**
	 * Obtiene el areá ocupada por la fuente parametrizada.
	 * @param texto texto.
	 * @param fuente fuente según factor.
	 * @return el tamaño necesario para represantarla.
	 */
	private static Rectangle getDrawSize(final String texto, final Font fuente) {
		final FontRenderContext frc = new FontRenderContext(null, true, true);
		return fuente.getStringBounds(texto, frc).getBounds();
	}
	
	/**
	 * Comprueba los textos respecto al ancho y alto de la imagen.
	 * @return los mensajes de avisos si procede:
	 * <ul>
	 * <li>Anchura de la primera linea.
	 * <li>Anchura de la segunda linea.
	 * <li>alto del texto en total cumplido.
	 * </ul>
	 */
	public List<String> comprobar() {
		final List<String> mensajes = new ArrayList<>();
		
		final Rectangle rec1 = getDrawSize(getTxt1(), getFont1());
		final Rectangle rec2 = getDrawSize(getTxt2(), getFont2());
		
		if (rec1.width + imgW > Font2Img.ANCHO) {
			mensajes.add(Misc.getBundle("Font2Img.anchoTitulo"));
		}
		if (rec2.width + imgW > Font2Img.ANCHO) {
			mensajes.add(Misc.getBundle("Font2Img.anchoSubtitulo"));
		}
		if (rec1.height + rec2.height > Font2Img.ALTO) {
			mensajes.add(Misc.getBundle("Font2Img.altoTexto"));
		}
		
		return mensajes;
	}

	/**
	 * Run to generate the File.
	 * @return the file image generated.
	 * @throws IOException when is not possible to generate it.
	 */
	public File run() throws IOException {
		final FontRenderContext frc = new FontRenderContext(null, true, true);
		final Rectangle2D bounds = getFont1().getStringBounds(getTxt1(), frc);
		int w = (int) bounds.getWidth();

		final Rectangle2D bounds2 = getFont2().getStringBounds(getTxt2(), frc);
		final int w2 = (int) bounds2.getWidth();
		if (w2 > w) {
			w = w2;
		}

		// This method draws on a fixed 645x70 canvas and ignores ANCHO and ALTO; imgW and imgH do
		// not resize it.
		final BufferedImage image = new BufferedImage(645, 70, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 645, 70);

		// Imagen
		if (imgBuffer != null) {
			g.drawImage(imgBuffer, 0, 0, imgW, imgH, null);
		}
		
		// Titulo
		g.setColor(Color.BLACK);
		g.setFont(getFont1());
		g.drawString(getTxt1(), (float) bounds.getX() + (645 - w) / 2, (float) -bounds.getY());

		// Subtitulo
		g.setColor(Color.BLACK);
		g.setFont(getFont2());
		g.drawString(getTxt2(), (float) bounds.getX() + (645 - w2) / 2, (float) (-bounds2.getY() - 1 - bounds.getY()));

		g.dispose();

		// A type with or without a leading dot gives one dot, for example "bmp" becomes name +
		// ".bmp". An empty fileType fails here at charAt(0).
		final File newFile = new File(getFileName() + (getFileType().charAt(0)  == '.' ? getFileType() : ("." + getFileType())));
		ImageIO.write(image, getFileType().charAt(0) == '.' ? getFileType().substring(1) : getFileType(), newFile);
		
		return newFile;
	}
	
	/**
	 * Create JPG file with:
	 * <pre>
	 * +--------+-------------------------------+ 
	 * |        | <b>centro1</b>                |
	 * | image  | <b>centro2</b>                |
	 * +--------+-------------------------------+
	 * <b>center1</b> -> Alineación del texto de titulo.
	 * <b>center2</b> -> Alineación del texto de subtitulo.
	 * </pre>
	 * 
	 * @return Fichero JPG parametrizado.
	 * @throws IOException if the file could not be created.
	 */
	public File generarFichero() throws IOException {
		
		final Rectangle rec1 = getDrawSize(getTxt1(), getFont1());
		final Rectangle rec2 = getDrawSize(getTxt2(), getFont2());
		
		final BufferedImage buffer = new BufferedImage(ANCHO, ALTO, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = buffer.createGraphics();

		// Background White
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, ANCHO, ALTO);

		// Imagen
		if (image != null) {
			// An Image is centred vertically within ALTO; a BufferedImage is drawn at the top
			// instead.
			g.drawImage(image, 0, (ALTO - imgH) / 2, imgW, imgH, null);
		} else if (imgBuffer != null) {
			g.drawImage(imgBuffer, 0, 0, imgW, imgH, null);
		}

		// Titulo
		g.setColor(Color.BLACK);
		g.setFont(getFont1());
		// Centring uses the space to the right of the image: (imgW + 2800 - width) / 2. Without
		// centring the text starts 50 px after the image.
		g.drawString(getTxt1(), center1 ? (float) ((imgW + ANCHO - rec1.width) / 2) : imgW + 50, rec1.height);

		// Subtitulo
		g.setColor(Color.BLACK);
		g.setFont(getFont2());
		// The subtitle baseline sits one pixel below the title height plus its own height.
		g.drawString(getTxt2(), center2 ? (float) ((imgW + ANCHO - rec2.width) / 2) : imgW + 50, (rec2.height + 1 + rec1.height));

		g.dispose();
		
		final File jpgFile = new File(getFileName());
		// The generated file is deleted when the JVM exits, so callers must use it before then.
		jpgFile.deleteOnExit();
		
		ImageIO.write(buffer, "jpg", jpgFile);
		
		return jpgFile;
	}

	/**
	 * Test class.
	 * @param args
	 */
	public static void main(final String[] args) throws IOException {
		Font2Img f2i;

		f2i = new Font2Img("ImageArial", "bmp", "Mi texto 1", "Texto 2", new Font("Arial", Font.PLAIN, 32), new Font("Arial", Font.PLAIN, 16), ImageIO.read(Font2Img.class.getResource("/img/TCap_es.png")), 100, 70);
		f2i.generarFichero();
	}
}
