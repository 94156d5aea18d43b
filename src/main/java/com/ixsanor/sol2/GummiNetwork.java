package com.ixsanor.sol2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * This class handles all networking operations
 * performed by sol2 to communicate with the remote
 * server. Namely, this class submits HTTP POST
 * requests to the server.
 * 
 */
public class GummiNetwork {
	public static String solvedGameLink = "http://games-backend.example/sol2/sol2_solvable.php";
	
	/**
	 * Both values are in milliseconds, so each limit is 5 seconds.
	 */
	private static final int HTTP_SOCKET_TIMEOUT = 5000, HTTP_CONNECTION_TIMEOUT = 5000;
	
	/**
	 * Submits a solved game to the backend server.
	 * @param current_draw draw amount for the requested game
	 * @param cards initial layout of the cards in the requested game
	 * @return server response
	 */	
	public static String sendSolvedGame(final int current_draw, final String cards){
		// Sent as form fields, with current_draw as its decimal text, so 3 becomes "3".
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("current_draw", Integer.toString(current_draw)));
		nvps.add(new BasicNameValuePair("cards", cards));
		return sendRequest(solvedGameLink,nvps);
	}
	
	
	/**
	 * Sends an HTTP POST request to the server.
	 * The connection has a connection and socket timeout of 5 seconds.
	 * 
	 * Returns a value of "REQUEST FAILED" if there was an exception.
	 * 
	 * @param postLocation - a String of the location of the php script on the server
	 * @param nvps - a list of NameValuePair objects corresponding to data to submit to HTTP POST
	 * @return server response
	 */
	public static String sendRequest(String postLocation, ArrayList<NameValuePair> nvps){
		InputStream is;
		// Any exception, including a timeout, returns this sentinel unchanged. Callers must test
		// for the string "REQUEST FAILED" rather than for null.
		String response = "REQUEST FAILED";
		try
		{
			HttpPost httppost = new HttpPost(postLocation);
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nvps,"UTF-8");
			httppost.setEntity(ent);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// Blocks until a response arrives or a timeout expires, so it must be called off the
			// UI thread.
			HttpResponse resp = httpclient.execute(httppost);

			HttpEntity responseEntity = resp.getEntity();
			is = responseEntity.getContent();
			// The body is returned whatever the HTTP status. A read error yields "RESPONSE FAILED"
			// instead.
			response = inputStreamToString(is);
		}
		catch(Exception e){return response;}
		
		return response;
	}
	
	
	/**
	 * Takes an InputStream and returns its contents as a String.
	 * Returns "RESPONSE FAILED" if reading fails.
	 * @param inputStream - the InputStream to convert to a String
	 * @return String version of the InputStream object passed in.
	 */
	private static String inputStreamToString(InputStream inputStream){
		StringBuilder total = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String response = "RESPONSE FAILED";
		try
		{
			String line;
			// readLine drops line terminators, so a body of "OK\nDONE" comes back as "OKDONE".
			while((line = reader.readLine()) != null)
				total.append(line);
			response = total.toString();
		}
		catch(IOException e){return response;}
		return response;
	}
}
