/*
 * Sends one HTTP GET or POST at a time through an Apache DefaultHttpClient and keeps its results
 * for later reads. All state is static, so every instance shares the current response. RequestHttp
 * first clears the previous response and shuts down the previous client's connection manager, then
 * builds a fresh client for the new request. One cookie store, attached through a shared context,
 * carries cookies from one request to the next. After RequestHttp returns, GetStatusCode and
 * GetHeader report the response, and ReadResponse streams its body chunk by chunk until it returns
 * -1.
 */
package jb.Aska;

import android.net.Uri;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClientBridge {
	/**
	 * The user agent is static, so it stays in force across requests and instances until it is set
	 * again.
	 */
	private static String m_userAgent;
	private static int m_statusCode;
	private static StringBuilder m_headerString;
	private static InputStream m_inputStream;
	private static BasicCookieStore m_cookieStore;	
	private static HttpContext m_httpContext;
	private static HttpRequestBase m_currentRequest;
	private static DefaultHttpClient m_client;
	
	/**
	 * Reads at most buffer.length bytes per call. It returns -1 at end of body, when there is no
	 * stream (before any request, after a failed one or after _clear), or on a read exception.
	 * Callers loop until they get -1.
	 */
	public int ReadResponse(byte[] buffer){
		int readlen = -1;
		if( m_inputStream != null ){
			try{
				readlen = m_inputStream.read(buffer);
			}catch(Exception e){
				readlen = -1;
			}
		}
		return readlen;
	}
	
	/**
	 * Replaces the shared cookie store and context, so building a new instance discards cookies
	 * gathered through earlier ones.
	 */
	public HttpClientBridge() {
		m_cookieStore = new BasicCookieStore();
		m_httpContext = new BasicHttpContext();
		m_currentRequest = null;
	}
	
	public int GetStatusCode(){
		return m_statusCode;
	}
	
	public String GetHeader(){
		return m_headerString==null?null:m_headerString.toString();
	}
	
	public void SetUserAgent(String ua){
		m_userAgent = ua;
	}
	
	/**
	 * Resets every per-response field before a new request, so a failed request cannot leave the
	 * previous status, headers or body readable.
	 */
	private void _clear(){
		m_statusCode   = 0;
		m_headerString = null;
		m_inputStream  = null;
		m_currentRequest = null;
		if( m_client != null ){
			// Closes the previous response's connection, read to its end or not.
			m_client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Returns TRUE whenever a request object is held, including one that has already finished,
	 * because only _clear drops it.
	 */
	public Boolean AbortRequest(){
		Boolean bRet = Boolean.FALSE;
		if( m_currentRequest != null ){
			m_currentRequest.abort();
			bRet = Boolean.TRUE;
		}
		return bRet;
	}
	
	/**
	 * Returns the HTTP status when the response has an entity. It returns -1 when there is no
	 * entity, and 0 when any exception is thrown, such as a malformed URL or an I/O failure.
	 */
	public int RequestHttp(String url, int port, String serializedParam, boolean isPOST){
		_clear();
		// The client is also stored in m_client so that the next call's _clear can shut down its
		// connection manager.
		DefaultHttpClient client = m_client = new DefaultHttpClient();
		
		// Attaching the cookie store to the context lets cookies set by one response go out with
		// later requests.
		m_httpContext.setAttribute(ClientContext.COOKIE_STORE,m_cookieStore);
		
		if( m_userAgent != null ){
			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.USER_AGENT, m_userAgent);
		}
		
		int wRet = 0;
		try{
			Uri.Builder builder = Uri.parse(url).buildUpon();
			String realUrl = builder.build().toString();
			if( isPOST ){
				HttpPost postReq = new HttpPost(realUrl);
				// serializedParam is sent unchanged as the body, so the caller must already have
				// form-encoded it, e.g. "a=1&b=2".
				postReq.setEntity(new StringEntity(serializedParam) );
				postReq.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				m_currentRequest = postReq;
			}else{
				m_currentRequest = new HttpGet(realUrl);
			}
			
			HttpResponse res = client.execute(m_currentRequest,m_httpContext);
			HttpEntity entity = res.getEntity();
			// With no entity, the status and headers stay cleared, so GetStatusCode reports 0 even
			// though this call returns -1.
			if( entity == null ){
				wRet = -1;
			}else{
				
				StatusLine statusLine = res.getStatusLine();
				m_statusCode = statusLine.getStatusCode();

				m_headerString = new StringBuilder();
				Header[] headers = res.getAllHeaders();
				
		        for(Header head : headers){
		           // Each header is written as "Name: value" followed by CRLF, e.g. "Content-Type:
		           // text/html\r\nContent-Length: 12\r\n".
		           m_headerString.append(head.toString());
		           m_headerString.append("\r\n");
		        }	
				// The body stream stays open for ReadResponse; its connection is released when the
				// next RequestHttp runs _clear.
				m_inputStream = entity.getContent();
				wRet = res.getStatusLine().getStatusCode();
			}
		} catch(Exception e){
			// Fields already set before the exception, such as the status code, stay readable even
			// though 0 is returned.
			wRet = 0;
		}

		return wRet;
	}
}
