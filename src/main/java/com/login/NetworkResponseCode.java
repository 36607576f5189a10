/*
 * Sends an HTTP HEAD request to the given URL and returns the response status code as an Integer.
 * As a Callable it can be run on an executor thread and read through a Future.
 */
package com.login;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkResponseCode implements Callable<Object> { 
    private String urlString; 
    /**
     * Starts at 0, and call returns it unchanged when the request throws IOException.
     */
    private int status; 
    NetworkResponseCode(String url) { 
        urlString = url; 
    } 
    public Object call() throws Exception { 
        try { 
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader()); 
            HttpHead            head   = new HttpHead(urlString); 
            HttpClient          client = new DefaultHttpClient(); 
            HttpResponse        resp   = client.execute(head); 
            status=resp.getStatusLine().getStatusCode(); 
            client.getConnectionManager().shutdown();
        } catch (IOException e) { 
            e.printStackTrace();
        } 
        return status; 
    }
}
