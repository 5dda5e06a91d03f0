/*
 * Runs HTTP requests on background threads and hands each outcome to a RequestDataClientListener
 * as a RequestDataEvent. A shared instance from getInstance holds the app key, and the keyed
 * requestData overload reads that key when it builds the request. Each call makes a fresh Handler
 * on the calling thread, which must therefore have a Looper. The worker thread posts the event to
 * that Handler, so the listener runs on the caller's thread, not the network thread. A success
 * event carries the whole response body, and each caught failure carries only a code.
 */
package net.sylavel.klpga.common.io;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.sylavel.klpga.common.utility.JsonUtil;
import net.sylavel.klpga.common.utility.StringUtil;

/**
 * Extends Handler so that results cross from the worker thread back to the thread that made the
 * request.
 */
public class RequestDataClient extends Handler 
{
	/**
	 * Built on the first getInstance call and reused for the rest of the process.
	 */
	private static RequestDataClient instance = null;
	private final String requestHost = "app.work.go.kr";
	private final int requestPort = 80;
	/**
	 * Placed in the query string of every request from the keyed requestData overloads.
	 */
	private String key = "YOUR_APP_KEY";
	private final String requestPath = "/MobileData.jsp";
	private final String encoding = "UTF-8";
	/**
	 * Set only on the per-request handlers that requestData creates; the shared instance keeps
	 * null here.
	 */
	private RequestDataClientListener listener;
	
	private RequestDataClient()
	{
	}
	
	public static RequestDataClient getInstance()
	{
		if(instance == null)
		{
			instance = new RequestDataClient();
		}
		
		return instance;
	}
	
	/**
	 * Changes the key on the shared instance, so every later keyed request from any caller uses
	 * the new key.
	 */
	public static RequestDataClient getInstance(String key)
	{
		RequestDataClient rdc = getInstance();
		rdc.key = key;
		return rdc;
	}
	
	
	
	/**
	 * Uses plain HTTP with the explicit port.
	 */
	public void requestData(final String cmd, final String param, RequestDataClientListener listener)
	{
		requestData(cmd, param, listener, false);
	}
	
	/**
	 * Posts param as the body to the fixed host and path, and sends the whole response text back
	 * as one event.
	 */
	public void requestData(final String cmd, final String param, RequestDataClientListener listener, final boolean isSecure)
	{
		// Each request answers through its own handler, so a later request can't take its listener.
		final RequestDataClient instance = new RequestDataClient();
		instance.listener = listener;
		new Thread()
		{
			public void run()
			{
				HttpURLConnection huc = null;
				OutputStreamWriter os = null;
				InputStream is = null;
				
				try
				{
					String strUrl = isSecure ? "https://" : "http://";
					strUrl += (requestHost + (isSecure ? "" : ":" + requestPort) + requestPath + "?key=" + key + "&cmd=" + cmd);
					URL url = new URL(strUrl);
					
					if(isSecure) {
						HttpsURLConnection hsuc = (HttpsURLConnection) url.openConnection();
						huc = hsuc;
					}
					else {
						huc = (HttpURLConnection)url.openConnection();
						huc.setRequestMethod("POST");
					}
					
					huc.setDoOutput(true);
					// The body has to be written before getInputStream, because asking for the
					// response sends the request.
					os = new OutputStreamWriter(huc.getOutputStream(), encoding);
					os.write(StringUtil.notNullString(param));
					os.flush();
					
					Log.i("RequestDataClient", "==================================================================");
					// The decoded URL only goes to the log; the request uses strUrl as built.
					Log.i("RequestDataClient", "SEND URL : " + URLDecoder.decode(strUrl, "EUC-KR") + "&" + param);
					Log.i("RequestDataClient", "SEND URL : " + URLDecoder.decode(strUrl, "EUC-KR"));
					Log.i("RequestDataClient", "==================================================================");
					is = huc.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, encoding);
					StringBuffer sb = new StringBuffer();
					char[] buff = new char[2048];
					int index = 0;
					// Reads in chunks of 2048 chars until read returns -1 at the end of the
					// stream.
					while((index = isr.read(buff)) != -1)
					{
						// Only the first index chars are copied, since the last chunk is often
						// partial.
						sb.append(new String(buff, 0, index));
					}
					
					// what is 0 and obj is the event; handleMessage on the handler's thread
					// receives it.
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_COMPLETE, sb.toString()));
					instance.sendMessage(msg);
				}
				catch(MalformedURLException mue)
				{
					// MalformedURLException is a subclass of IOException, so it has to be caught
					// first to get its own code. Each caught failure still sends an event so the
					// listener hears back.
					mue.printStackTrace();
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_INVALID_REQUEST));
					instance.sendMessage(msg);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_IO_EXCEPTION));
					instance.sendMessage(msg);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_OTHER_EXCEPTION));
					instance.sendMessage(msg);
				}
				finally
				{
					// Disconnects, then closes the streams; errors while closing are ignored so
					// that cleanup goes on.
					if(huc != null)
					{
						huc.disconnect();
					}
					
					if(os != null)
					{
						try
						{
							os.close();
						}
						catch(Exception e){}
					}
					
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch(Exception e){}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Fetches any full URL by GET with no key and no body, and reports through the same event
	 * codes.
	 */
	public void requestData(final String strUrl, RequestDataClientListener listener)
	{
		// Each request answers through its own handler, so a later request can't take its listener.
		final RequestDataClient instance = new RequestDataClient();
		instance.listener = listener;
		new Thread()
		{
			public void run()
			{
				HttpURLConnection huc = null;
				OutputStreamWriter os = null;
				InputStream is = null;
				
				try
				{
					URL url = new URL(strUrl);
					huc = (HttpURLConnection)url.openConnection();
					huc.setRequestMethod("GET");
					huc.setDoOutput(false);
					
					is = huc.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, encoding);
					StringBuffer sb = new StringBuffer();
					char[] buff = new char[2048];
					int index = 0;
					while((index = isr.read(buff)) != -1)
					{
						sb.append(new String(buff, 0, index));
					}
					
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_COMPLETE, sb.toString()));
					instance.sendMessage(msg);
				}
				catch(MalformedURLException mue)
				{
					mue.printStackTrace();
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_INVALID_REQUEST));
					instance.sendMessage(msg);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_IO_EXCEPTION));
					instance.sendMessage(msg);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Message msg = Message.obtain(instance, 0, new RequestDataEvent(RequestDataEvent.CODE_OTHER_EXCEPTION));
					instance.sendMessage(msg);
				}
				finally
				{
					if(huc != null)
					{
						huc.disconnect();
					}
					
					if(os != null)
					{
						try
						{
							os.close();
						}
						catch(Exception e){}
					}
					
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch(Exception e){}
					}
				}
			}
		}.start();
	}
	
	@Override
	public void handleMessage(Message msg) 
	{
		// Failure events have no data, so only successes are pretty-printed to the log.
		if (msg != null && msg.obj != null && ((RequestDataEvent)msg.obj).getReceiveData() != null)
		{
			Log.i("RequestDataClient", "=============== Receive Data ================");
			Log.i("RequestDataClient", " REC DATA : " + JsonUtil.getPretty(((RequestDataEvent)msg.obj).getReceiveData()));
			Log.i("RequestDataClient", "============================================");
		}
		
		// With no listener the event is dropped without notice.
		if (listener != null)
			listener.receiveDataComplete((RequestDataEvent)msg.obj);
	}

    final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                    return true;
            }
    };
}
