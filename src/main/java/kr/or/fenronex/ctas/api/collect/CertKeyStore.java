package kr.or.fenronex.ctas.api.collect;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public class CertKeyStore {
	
	private KeyStore store = null;
	
	// Connects to url and keeps the certificates an https server presents. A plain http URL gives
	// an empty store; an unreachable or untrusted URL throws.
	public CertKeyStore( String url ) throws Exception {
		
		store = KeyStore.getInstance(KeyStore.getDefaultType());
		// An initialized empty store is required, since setCertificateEntry throws
		// KeyStoreException before load.
		store.load(null, null);
		
		URLConnection conn = new URL(url).openConnection();
		try {
			conn.connect();
			if(conn instanceof HttpsURLConnection) {
				Certificate[] certs = ((HttpsURLConnection) conn).getServerCertificates();
				for(int i=0; i<certs.length; i++) {
					// Aliases follow the presented chain order, so cert0 is the server's own
					// certificate.
					store.setCertificateEntry("cert" + i, certs[i]);
				}
			}
		} finally {
			if(conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}
	}
	
	public KeyStore getStore() {
		return store;
	}
}
