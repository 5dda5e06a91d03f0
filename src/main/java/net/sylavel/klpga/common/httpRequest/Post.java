/*
 * Builds a form-encoded HTTP POST before sending: addEntity collects name-value pairs in order,
 * and setTimeout sets the connection and socket timeouts in milliseconds. Request makes a new
 * DefaultHttpClient on each call, sends the pairs as a UTF-8 form body and returns the raw
 * response. It returns null when the request is rejected as malformed, the encoding is unsupported
 * or the protocol fails.
 */
package net.sylavel.klpga.common.httpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Post extends Req {
    private final ArrayList<BasicNameValuePair> entities = new ArrayList<BasicNameValuePair>(5);
    private int connectionTimeout;
    private int soTimeout;

    public Post(String url) {
        super(url);
    }

    public void addEntity(String key, String value) {
        entities.add(new BasicNameValuePair(key, value));
    }

    public void setTimeout(int timeout) {
        soTimeout = connectionTimeout = timeout;
    }

    public void setTimeout(int connectionTimeout, int soTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
    }

    public boolean Cancel() {

        return false;
    }

    public HttpResponse Request() throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        // With both timeouts at 0 the client's defaults apply; once either is set, the other is
        // applied too, and 0 there means no timeout.
        if( 0 != connectionTimeout || 0 != soTimeout ) {
            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
        }

        try {
            HttpPost httpPost = new HttpPost(super.getUrl());
            // With no entities the POST goes out without a body.
            if(!entities.isEmpty()) httpPost.setEntity(new UrlEncodedFormEntity(entities, "UTF-8"));

            return httpClient.execute(httpPost);
        }
        catch( IllegalArgumentException illegalArgumentException ) {
            return null;
        }
        catch( UnsupportedEncodingException unsupportedEncodingException ) {
            return null;
        }
        catch( ClientProtocolException clientProtocolException ) {
            return null;
        }
    }
}
