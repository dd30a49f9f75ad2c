package com.midanix.base.tool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Lectura y comprobación de imágenes.
 */
public final class ImageUtilities {

	private ImageUtilities() {
	}

	/**
	 * Indica si unos bytes forman una imagen que se puede leer.
	 *
	 * @param data bytes
	 * @return true si es una imagen válida
	 */
	public static boolean IsValidImage(final byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		try {
			return ImageIO.read(new ByteArrayInputStream(data)) != null;
		} catch (final IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Lee el contenido de un fichero de imagen tal cual está guardado.
	 *
	 * @param filename ruta del fichero
	 * @return los bytes del fichero
	 * @throws IOException si no se puede leer
	 */
	public static byte[] getByteArrayFromImageFilename(final String filename) throws IOException {
		return Files.readAllBytes(Paths.get(filename));
	}

	/**
	 * Carga una imagen desde un fichero. Se lee cada vez, sin usar la caché de imágenes de AWT.
	 *
	 * @param path ruta del fichero
	 * @return la imagen
	 * @throws IOException si no se puede leer o no es una imagen
	 */
	public static ImageIcon getImageIcon(final String path) throws IOException {
		final BufferedImage imagen = ImageIO.read(new File(path));
		if (imagen == null) {
			throw new IOException("No es una imagen: " + path);
		}
		return new ImageIcon(imagen);
	}
}
