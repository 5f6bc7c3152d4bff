/*
 * Checks the activity's X509 calls with two certificates: a root trusted by the JVM's default
 * trust store, and a self-signed certificate made by running the JDK keytool. evaluate() sizes the
 * chain to its arguments, adds each DER certificate and returns the verdict.
 */
package jb.Aska;

import static org.junit.Assert.assertEquals;

import com.ixvano.cb.game.triace.heaveninferno.LaunchedActivityTest;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class X509BridgeTest extends LaunchedActivityTest {

	private Boolean evaluate(byte[]... chain) {
		activity.InitX509(chain.length);
		for (byte[] der : chain) {
			assertEquals(Boolean.TRUE, activity.AddDERX509(der, der.length));
		}
		return activity.EvaluateX509();
	}

	@Test
	public void trustedAuthorityPasses() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		// The first accepted issuer of the default trust manager is a trusted root, so a
		// one-certificate chain made of it passes.
		X509Certificate authority = ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
		assertEquals(Boolean.TRUE, evaluate(authority.getEncoded()));
	}

	@Test
	public void untrustedBrokenAndOverfullChainsFail() throws Exception {
		File store = File.createTempFile("self", ".p12");
		// createTempFile only reserves a name. The file is deleted so that keytool creates a new
		// keystore instead of trying to load the empty file.
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "self", "-keyalg", "RSA", "-dname", "CN=self.test", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, "secret".toCharArray());
		}
		byte[] selfSigned = keyStore.getCertificate("self").getEncoded();
		assertEquals(Boolean.FALSE, evaluate(selfSigned));

		// The chain from evaluate() is already full with one certificate, so this add fails
		// whatever len is.
		assertEquals(Boolean.FALSE, activity.AddDERX509(selfSigned, 1));
		byte[] padded = Arrays.copyOf(selfSigned, selfSigned.length + 8);
		activity.InitX509(1);
		// Bytes that are not a certificate are refused and leave the chain empty, so evaluating it
		// fails.
		assertEquals(Boolean.FALSE, activity.AddDERX509(new byte[] { 1, 2, 3 }, 3));
		assertEquals(Boolean.FALSE, activity.EvaluateX509());
		// Only the first selfSigned.length bytes are parsed, so the eight trailing zeros are
		// ignored. The next add then fails because the chain already holds one certificate.
		assertEquals(Boolean.TRUE, activity.AddDERX509(padded, selfSigned.length));
		assertEquals(Boolean.FALSE, activity.AddDERX509(selfSigned, selfSigned.length));
	}
}
