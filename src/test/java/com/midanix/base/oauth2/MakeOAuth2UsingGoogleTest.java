/*
 * Tests access-token retrieval against a local authorization server that is started for one
 * account in each test. The first test checks that a second call leaves the stored refresh-token
 * file unchanged. The second checks that a different username is refused with an OAuth2Exception.
 * Each test stops the server in a finally block, so a failed assertion does not leave it running.
 */
package com.midanix.base.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.oauth2.InicioSesionLocal;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El inicio de sesión OAuth2 del correo por Google contra el servidor de autorización local de las
 * pruebas (stubs/com/google/oauth2).
 */
class MakeOAuth2UsingGoogleTest {

	private static final String CUENTA = "profesora@gmail.com";

	@TempDir
	Path dir;

	@Test
	void laPrimeraVezSeAutorizaYDespuesBastaElTokenDeRefrescoGuardado() throws Exception {
		final InicioSesionLocal google = InicioSesionLocal.arrancar(CUENTA);
		try {
			// The client secret is the credentials file that the local server writes under the
			// temporary folder, so stored tokens never outlive the test.
			final OAuth2Global cfg = OAuth2Global.builder().clientSecret(google.credenciales(dir).toString()).username(CUENTA).build();
			final MakeOAuth2UsingGoogle oauth2 = new MakeOAuth2UsingGoogle();
			assertTrue(oauth2.getOAuth2AccessToken(cfg).startsWith("ya29."));
			final Path refresco = dir.resolve("oauth2").resolve(CUENTA + ".properties");
			final String guardado = Files.readString(refresco);

			assertTrue(oauth2.getOAuth2AccessToken(cfg).startsWith("ya29."));
			// Identical file contents show that the second call did not replace the stored refresh
			// token.
			assertEquals(guardado, Files.readString(refresco));
		} finally {
			google.parar();
		}
	}

	@Test
	void otraCuentaQueNoAutorizaNoRecibeToken() throws Exception {
		final InicioSesionLocal google = InicioSesionLocal.arrancar(CUENTA);
		try {
			final OAuth2Global cfg = OAuth2Global.builder().clientSecret(google.credenciales(dir).toString()).username("otra@gmail.com").build();
			final OAuth2Exception e = assertThrows(OAuth2Exception.class, () -> new MakeOAuth2UsingGoogle().getOAuth2AccessToken(cfg));
			// The message is also the failure text, so a mismatch shows what was actually
			// reported.
			assertTrue(e.getMessage().contains("access_denied"), e.getMessage());
		} finally {
			google.parar();
		}
	}
}
