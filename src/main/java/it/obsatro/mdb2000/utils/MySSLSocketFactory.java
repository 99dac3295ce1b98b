package it.obsatro.mdb2000.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory che si fida dei certificati del keystore passato (raw/ks).
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(KeyStore trustStore) throws GeneralSecurityException {
		super(trustStore);
	}
}
