/*
 * Fetches a web page and pulls a version string and a publish date out of its HTML. execute takes
 * the URL as its first parameter. doInBackground sends the GET with 5-second connect and read
 * timeouts and keeps the response body stream in mInputStream. On success, onPostExecute starts a
 * separate thread that parses the stream and hands both values to the listener, which therefore
 * runs off the main thread. onCancelled shuts down the client's connection manager.
 */
package net.sylavel.klpga.common.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VersionManagerEx extends AsyncTask<String, Integer, Boolean> {
    public interface VersionListener {
        boolean onVersionResult(String version);
    }
    
    /**
     * Receives the version and the date; either can be null when the page has no matching div.
     */
    public interface onGetVersionFromMarketListener {
    	void onGetVersionFromMarket(String strVersion, String strDate);
    }
    
    private final Context mContext;
    /**
     * doInBackground sets this stream, and getVersionAndDateFromMarket reads, closes and clears
     * it. A later parse then finds null and returns two nulls.
     */
    private InputStream mInputStream;
    private HttpClient mHttpClient;
    private onGetVersionFromMarketListener mOnGetVersionFromMarketListener;
    
    public VersionManagerEx(Context context, onGetVersionFromMarketListener listener) {
        mContext = context;
        mOnGetVersionFromMarketListener = listener;
    }

	@Override
	protected Boolean doInBackground(String... params) {
        mHttpClient = new DefaultHttpClient();
        HttpGet httpGet = null;
        try {
            // 연결 및 읽기 timeout 5 초
            HttpParams httpParams = mHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            
            // execute must be given the URL as its first argument, and any further arguments are
            // ignored.
            String httpPath = params[0];
            
            httpGet = new HttpGet();
            // A malformed URL throws URISyntaxException here, and the task then returns false.
            httpGet.setURI(new URI(httpPath));
            HttpResponse httpResponse = mHttpClient.execute(httpGet);
            // The body stream stays open after this method returns and is read later on another
            // thread.
            mInputStream = httpResponse.getEntity().getContent();
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		super.onPostExecute(isSuccess);

		// onPostExecute runs on the main thread, so the network stream is parsed on a new thread
		// instead. Any exception there, including one thrown by the listener, is only printed.
		if(isSuccess){
	        new Thread() {
	            public void run() {
	                try {
	                	String[] sResultVersion = getVersionAndDateFromMarket();
	                	
	                	if(mOnGetVersionFromMarketListener != null){
	                		mOnGetVersionFromMarketListener.onGetVersionFromMarket(sResultVersion[0], sResultVersion[1]);
	                	}
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }.start();
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// Shutting down the connection manager releases the connection opened in doInBackground.
		// The null check covers a cancel that happens before the client exists.
		if (mHttpClient != null) {
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient = null;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
    /**
     * Scans every div start tag for an itemprop of softwareVersion or datePublished and stores
     * that element's text at index 0 or 1. The scan stops once two matches are counted. If
     * softwareVersion appears twice before any datePublished, the count reaches 2 and the date
     * stays null.
     */
    private String[] getVersionAndDateFromMarket() {
    	String[] sReturnResult = new String[2];
    	
    	sReturnResult[0] = null;
    	sReturnResult[1] = null;
    	
        // With no stream, because the request failed or the stream was already read, both entries
        // stay null.
        if (mInputStream != null) {
            try {        
                Source source = new Source(new InputStreamReader(mInputStream, "UTF-8"));
                List<StartTag> tagList = source.getAllStartTags("div");
                Log.d("khs_VersionManagerEx", "tagList len = " + tagList.size());
                int itemNum = 0;
                for (StartTag tag : tagList) {
                    String attributeValue = tag.getAttributeValue("itemprop");
                    if(attributeValue != null){
                        Log.d("khs_VersionManagerEx", "attributeValue = " + attributeValue);
                        if(attributeValue.equals("softwareVersion")){
                            sReturnResult[0] = tag.getElement().getTextExtractor().toString();
                            itemNum++;
                        }
                        if(attributeValue.equals("datePublished")){
                        	sReturnResult[1] = tag.getElement().getTextExtractor().toString();
                            itemNum++;
                        }
                    }
                    if(itemNum >= 2){
                        break;
                    }
                }
                return sReturnResult;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs after the return above as well as after an IOException,
                // so the stream is closed on both paths.
                try {
                    mInputStream.close();
                    mInputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sReturnResult;
    }
    
    /**
     * Parses on the calling thread, so this call blocks on the network read. It reads the same
     * stream as the thread started in onPostExecute, and whichever parses first consumes it.
     */
    public String[] getMarketVersionInfo(){
    	return getVersionAndDateFromMarket();
    }
}
