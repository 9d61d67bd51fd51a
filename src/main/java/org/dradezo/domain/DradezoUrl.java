/*
 * Builds the absolute URL of a REST call to the server from mutable static settings that every
 * instance shares: scheme, host, an optional context path, API version, client name and
 * credentials. Each instance fixes its URL when it is constructed, so later changes to the statics
 * only affect URLs built afterwards.
 */
package org.dradezo.domain;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL for a song in Dradezo.
 * 
 */
public class DradezoUrl {
	public static String VERSION = "3";
	public static String RESTAPI = "3.0.0";  
	public static String CLIENT = "node"; 			// App Name or Node Type
	public static boolean IS_SECURE = false;
	public static String HOSTNAME = "localhost:8181";
	/**
	 * A null context, or any value containing "default", leaves the context segment out of the
	 * path.
	 */
	public static String CONTEXT = null;
	public static String USERNAME = "admin";
	public static String PASSWORD = "admin";
    private URL url;

    public DradezoUrl(String id) throws MalformedURLException {
        this("stream.view", "id", id);
    }

    /**
     * URL of the server's view, with the client's credential and the given parameter.
     */
    public DradezoUrl(String view, String name, String value) throws MalformedURLException {

	    StringBuilder response = new StringBuilder();
		if(IS_SECURE) {
			response.append("https://");
		}else {
			response.append("http://");
		}

		response.append(HOSTNAME);
		if(CONTEXT!=null && !CONTEXT.contains("default")) {
			response.append("/");
			response.append(CONTEXT);
		}
		
		response.append("/rest");
		response.append(VERSION);
		// The view and parameter name are appended as given, while the credentials and value are
		// form-encoded, so a space becomes + and & becomes %26.
		response.append("/" + view + "?");
		
		response.append("&v=");
		response.append(RESTAPI);
		response.append("&c=");
		response.append(CLIENT); 
		response.append("&u=");
		response.append(URLEncoder.encode(USERNAME, StandardCharsets.UTF_8));
		response.append("&p=");
		response.append(URLEncoder.encode(PASSWORD, StandardCharsets.UTF_8));
		response.append("&" + name + "=");
		response.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		url = new URL(response.toString());
    }

    public URL getURL() {
        return url;
    }

}
