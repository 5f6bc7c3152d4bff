/*
 * Keeps one certificate chain between calls, so the calls must come in order: Init resets the
 * chain and sets its capacity, AddDER appends one parsed certificate per call, and Evaluate checks
 * the whole chain. Any parse failure or trust failure is logged through Global and reported as
 * FALSE instead of being thrown.
 */
package jb.Aska;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Collects a certificate chain, leaf first, one DER certificate at a time and checks it against the
 * device's trusted authorities.
 */
public class X509Bridge {
	private ArrayList<X509Certificate> m_chain = new ArrayList<>();
	private int m_maxCount;

	public Boolean Init(int count){
		m_chain = new ArrayList<>();
		// The count is not checked, so a count of zero or less makes every later AddDER fail.
		m_maxCount = count;
		return Boolean.TRUE;
	}

	/**
	 * Returns FALSE when the first len bytes are no X.509 certificate or the chain is full.
	 */
	public Boolean AddDER(byte[] der, int len){
		if( m_chain.size() >= m_maxCount ) return Boolean.FALSE;
		try{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// Only the first len bytes are read, so a larger buffer with trailing bytes still
			// parses.
			m_chain.add((X509Certificate)factory.generateCertificate(new ByteArrayInputStream(der, 0, len)));
		}catch(Exception e){
			Global.Printf("Error: X509Bridge AddDER " + e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Returns TRUE only when the default trust manager trusts the chain.
	 */
	public Boolean Evaluate(){
		try{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			X509Certificate[] chain = m_chain.toArray(new X509Certificate[0]);
			for(TrustManager manager : factory.getTrustManagers()){
				if( manager instanceof X509TrustManager ){
					((X509TrustManager)manager).checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
					// Only the first X509TrustManager is consulted, and if there is none the
					// result is FALSE.
					return Boolean.TRUE;
				}
			}
		}catch(Exception e){
			Global.Printf("Error: X509Bridge Evaluate " + e);
		}
		return Boolean.FALSE;
	}
}
