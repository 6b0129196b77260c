/*
 * Wraps one HttpURLConnection set up for a form-encoded POST to urlString, opened in the
 * constructor. Callers write the body through GetOutputStream and then read GetResponseCode and
 * GetInputStream. With usessl it uses a TLS context with the platform's default trust managers and
 * 80 s timeouts; without it, a plain connection with 8 s timeouts. GetTrustManager builds trust
 * managers from the rootca.pem asset and stands apart from the constructor.
 */
package com.syvitra.tv;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MyHttpClient {
	final Context context;
	HttpURLConnection urlConnection;

	/**
	 * Parses the X.509 certificate in the rootca.pem asset and stores it under the alias "ca" in
	 * an empty in-memory keystore. It then returns the default-algorithm trust managers built from
	 * that keystore.
	 */
	public TrustManager[] GetTrustManager() throws Exception {

		
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			AssetManager assetManager = context.getAssets();

			InputStream caInput = null;
			try {
				caInput = assetManager.open("rootca.pem");
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			Certificate ca = null;
			BufferedInputStream bis = new BufferedInputStream(caInput);
			try {
				ca = cf.generateCertificate(bis);
				System.out.println(ca.toString());
			} finally {
				bis.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			return tmf.getTrustManagers();
	}
	
	/**
	 * When usessl is true, urlString must be an https URL, because the opened connection is cast
	 * to HttpsURLConnection.
	 */
	public MyHttpClient(boolean usessl,Context inptvContext,
			String urlString)
			throws Exception {

		context = inptvContext;

		if (usessl==true)
		{
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// null selects the platform's default trust managers
			sslContext.init(null, null, null);
			// This also changes the process-wide default factory for every HttpsURLConnection
			// opened later, not only this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	
			URL url = new URL(urlString);
	
			urlConnection = (HttpsURLConnection) url.openConnection();
	
			
			// now we set this for secure client...
			((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
	
			urlConnection.setReadTimeout(80000);
			urlConnection.setConnectTimeout(80000);
	
			urlConnection.setRequestMethod("POST");
	
			urlConnection.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");
	
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
		} else {
			URL url = new URL(urlString);

			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setReadTimeout(8000);
			urlConnection.setConnectTimeout(8000);

			urlConnection.setRequestMethod("POST");

			urlConnection.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
		}
	}

	/**
	 * HttpURLConnection completes the request here, so any body must already be written through
	 * GetOutputStream.
	 */
	public int GetResponseCode() throws Exception {

		return urlConnection.getResponseCode();
	}

	public OutputStream GetOutputStream() throws Exception {
		return urlConnection.getOutputStream();
	}

	public InputStream GetInputStream() throws Exception {
		return urlConnection.getInputStream();
	}

}
