/*
 * Posts the eight fields of a FreshDeskFraudBean as a UTF-8 form to a given url and returns the
 * HTTP status and body as two strings. Although it extends Thread, run adds nothing, so callers
 * invoke post directly, and it blocks the calling thread until a reply or a timeout. Failures
 * never throw: timeouts come back as status -1, anything else as status 1, each with an error
 * body.
 */
package com.dalrotec.ofertas.task;

import android.util.Log;

import com.dalrotec.ofertas.bean.FreshDeskFraudBean;
import com.dalrotec.ofertas.util.ParametrosGenerales;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FreshDeskUtil extends Thread {

	public static final String TAG = FreshDeskUtil.class.getName();
	private String url;

	/**
	 * 45000 ms, applied separately to connecting and to each socket read.
	 */
	private static final int timeout = ParametrosGenerales.SMALL_TIMEOUT;

	private FreshDeskFraudBean freshDeskFraudBean;

	public FreshDeskUtil(FreshDeskFraudBean freshDeskFraudBean , String url) {

		super();
		this.freshDeskFraudBean = freshDeskFraudBean;
		this.url = url;
	}

	@Override
	public void run() {

		// Only the default Thread behaviour: starting this thread runs nothing, and post is not
		// called from it.
		super.run();

	}

	/**
	 * Envia por POST los datos del bean a la url indicada.
	 * Devuelve el codigo de estado y el cuerpo de la respuesta.
	 */
	public String[] post() {

		// Index 0 holds the status as text and index 1 the body; every path below fills both.
		String response[] = new String[2];
		HttpResponse resp = null;

		try {
			HttpParams httpParam = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParam, timeout);
			HttpConnectionParams.setSoTimeout(httpParam, timeout);

			// A new client is made per call, so posts share no connections.
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParam);

			HttpPost httppost = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("idTienda", freshDeskFraudBean.getIdTienda()));
			nameValuePairs.add(new BasicNameValuePair("idOferta", freshDeskFraudBean.getIdOferta()));
			nameValuePairs.add(new BasicNameValuePair("descOferta", freshDeskFraudBean.getDescOferta()));
			nameValuePairs.add(new BasicNameValuePair("idBloqueo", freshDeskFraudBean.getIdBloqueo()));
			nameValuePairs.add(new BasicNameValuePair("descBloqueo", freshDeskFraudBean.getDescBloqueo()));
			nameValuePairs.add(new BasicNameValuePair("idProd", freshDeskFraudBean.getIdProd()));
			nameValuePairs.add(new BasicNameValuePair("descProd", freshDeskFraudBean.getDescProd()));
			nameValuePairs.add(new BasicNameValuePair("fecha", freshDeskFraudBean.getFecha()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			resp = httpclient.execute(httppost);
			// Any status, including 4xx or 5xx, is returned as is; only exceptions produce the -1
			// and 1 codes.
			response[0] = "" + resp.getStatusLine().getStatusCode(); // Status
			response[1] = EntityUtils.toString(resp.getEntity());
			Log.v(TAG, "response[0]" + response[0]);
			Log.v(TAG, "response[1]" + response[1]);
		} catch (ConnectTimeoutException cte) {
			// Connect and read timeouts both map to -1, so callers can tell them apart from
			// refused connections and other errors, which map to 1.
			response[0] = "-1";
			response[1] = "{\"error\": \"" + cte.getMessage() + "\"}";
		} catch (HttpHostConnectException hhce) {
			response[0] = "1";
			response[1] = "{\"error\": \"" + hhce.getMessage() + "\"}";
		} catch (SocketTimeoutException ste) {
			response[0] = "-1";
			response[1] = "{\"error\": \"" + ste.getMessage() + "\"}";
			ste.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			response[0] = "1";
			response[1] = "{\"error\": \"" + e.getMessage() + "\"}";
		}

		return response;
	}
}
