/*
 * Shares one HTTP transport and one Jackson JSON factory as static constants for Google API client
 * calls.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.oauth;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

public class Auth {

    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    public static final JsonFactory JSON_FACTORY = new JacksonFactory();

}
