package com.midanix.base.tool;

import static com.midanix.base.aspect.AplLogger.LOG;

import com.midanix.base.exception.InfrastructureException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado de los textos que la aplicación guarda fuera de la memoria.
 * <ul>
 * <li>{@link #encrypt(String)} / {@link #decrypt(String)}: AES sin vector aleatorio, en
 * hexadecimal. El mismo texto da siempre el mismo resultado, así que sirve también de clave: la base
 * de datos Derby antigua se cifra con <code>encrypt(contraseña)</code> como clave externa (32
 * caracteres hexadecimales para contraseñas de hasta 15 bytes, 64 hasta 31 bytes).</li>
 * <li>{@link #decrypt2(String)}: AES con vector aleatorio al principio, en Base64; con él llega
 * cifrado el código de la doble autenticación.</li>
 * </ul>
 */
public final class FileCrypto {

	private static final String ALGORITMO = "AES";
	private static final String CIFRADO = "AES/ECB/PKCS5Padding";
	private static final String CIFRADO2 = "AES/CBC/PKCS5Padding";
	private static final int BLOQUE = 16;

	private static final SecretKeySpec CLAVE = clave("com.midanix.base.tool.FileCrypto");
	private static final SecretKeySpec CLAVE2 = clave("com.midanix.base.tool.FileCrypto.2");

	private FileCrypto() {
	}

	/**
	 * Cifra un texto.
	 *
	 * @param text texto
	 * @return el texto cifrado en hexadecimal (mayúsculas), o null si no hay texto
	 */
	public static String encrypt(final String text) {
		if (text == null) {
			return null;
		}
		try {
			final Cipher cipher = Cipher.getInstance(CIFRADO);
			cipher.init(Cipher.ENCRYPT_MODE, CLAVE);
			return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (final GeneralSecurityException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Descifra un texto cifrado con {@link #encrypt(String)}.
	 *
	 * @param text texto cifrado
	 * @return el texto original, o null si no hay texto o no se puede descifrar
	 */
	public static String decrypt(final String text) {
		if (text == null) {
			return null;
		}
		try {
			final Cipher cipher = Cipher.getInstance(CIFRADO);
			cipher.init(Cipher.DECRYPT_MODE, CLAVE);
			return new String(cipher.doFinal(HexFormat.of().parseHex(text.trim())), StandardCharsets.UTF_8);
		} catch (final GeneralSecurityException | IllegalArgumentException e) {
			LOG.error("No se puede descifrar el texto: " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Descifra un código cifrado con el segundo esquema: Base64 de un vector de 16 bytes seguido
	 * del texto cifrado con AES/CBC.
	 *
	 * @param text código cifrado
	 * @return el código, o null si no hay código
	 * @throws InfrastructureException si el código no se puede descifrar
	 */
	public static String decrypt2(final String text) {
		if (text == null) {
			return null;
		}
		try {
			final byte[] datos = Base64.getDecoder().decode(text.trim());
			if (datos.length <= BLOQUE) {
				throw new InfrastructureException("El código cifrado no es válido");
			}
			final Cipher cipher = Cipher.getInstance(CIFRADO2);
			cipher.init(Cipher.DECRYPT_MODE, CLAVE2, new IvParameterSpec(datos, 0, BLOQUE));
			return new String(cipher.doFinal(datos, BLOQUE, datos.length - BLOQUE), StandardCharsets.UTF_8);
		} catch (final GeneralSecurityException | IllegalArgumentException e) {
			throw new InfrastructureException("El código cifrado no es válido", e);
		}
	}

	private static SecretKeySpec clave(final String frase) {
		try {
			final byte[] hash = MessageDigest.getInstance("SHA-256").digest(frase.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(hash, BLOQUE), ALGORITMO);
		} catch (final GeneralSecurityException e) {
			throw new InfrastructureException(e);
		}
	}
}
