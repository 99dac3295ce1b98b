/*
 * Encrypts a string with the RSA public key of the certificate stored under the given alias in the
 * PKCS12 keystore bundled as a raw resource, and returns the ciphertext as Base64. Any failure is
 * printed and turned into an empty return value.
 */
package it.obsatro.mdb2000.utils;

import android.content.Context;
import android.util.Base64;

import it.obsatro.mdb2000.R;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

public class CrittografiaTS {
	
	
	public static String encode(Context mContext, String text, String alias) {
		KeyStore ks = null;
		String cryptedText = "";
		try {
			ks = KeyStore.getInstance("PKCS12");
			InputStream ksIs = mContext.getResources().openRawResource(R.raw.ks);
			ks.load(ksIs, "1234".toCharArray());
			// getCertificate returns null for an alias that is not in the keystore; the
			// NullPointerException that follows is caught and the method returns "".
			Certificate cert = ks.getCertificate(alias);
	

		  Key pk = cert.getPublicKey();
		  Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		  cipher.init(Cipher.ENCRYPT_MODE, pk);
		  // getBytes uses the platform default charset, and PKCS1 padding limits input to the key
		  // size in bytes minus 11, so a 2048-bit key takes at most 245 bytes; longer text makes
		  // doFinal throw and yields "".
		  byte[] cipherText = cipher.doFinal(text.getBytes());
		  // Base64.DEFAULT breaks the output into lines of 76 characters, so the result contains
		  // newlines.
		  cryptedText  = Base64.encodeToString(cipherText, Base64.DEFAULT);
		  
		  
		}catch(Exception e){
		  e.printStackTrace();
		return cryptedText;
		}
		
		return cryptedText;
	}
	
	

}
