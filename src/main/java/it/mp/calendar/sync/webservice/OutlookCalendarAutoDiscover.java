/*
 * Asks a server's autodiscover SOAP endpoint for one domain's external web-service URL and server
 * version. The constructor stores the endpoint and NTLM credentials. execute builds a new HTTP
 * client on each call, posts the envelope from getMessage, and reads the reply as plain text,
 * pulling values out by substring search rather than by XML parsing. The result is a two-element
 * array indexed by EWS_VERSION and EWS_ADDRESS, or null when the lookup does not succeed.
 */
package it.mp.calendar.sync.webservice;

import android.util.Log;

import it.mp.calendar.sync.util.NTLMSchemeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class OutlookCalendarAutoDiscover {
	private final static String TAG = "OutCalendarAutoDiscover";

	private String url = "";
	private String user="";
	private String password="";
	
	/**
	 * These are the indexes into the array that execute returns: index 0 holds the version text
	 * and index 1 holds the service URL.
	 */
	public static final int EWS_VERSION =  0;
	public static final int EWS_ADDRESS =  1;

	public OutlookCalendarAutoDiscover(String url, String user, String password) {
		super();
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Returns {version, url} only when the status is 200, the reply contains the NoError error
	 * code and the reply has a Value element. In every other case it returns null. Transport
	 * failures surface as IOException.
	 */
	public String[] execute(String domain) throws IOException{
		Log.d(TAG, "start");
		HttpClient httpclient = new DefaultHttpClient();
		((AbstractHttpClient) httpclient).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
		NTCredentials creds=new NTCredentials(user, password, "", "");
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY,creds);
		// Only the connect timeout is set here, to 5000 ms.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
		HttpPost httppost = new HttpPost(url);
		// Turns off Expect: 100-continue, so the body goes out with the headers instead of waiting
		// for an interim reply.
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		
		// The endpoint URL is passed to getMessage as well, because it is repeated inside the
		// addressing To header.
		String xml=getMessage(url, domain);
		StringEntity se = new StringEntity(xml, HTTP.UTF_8);  
		se.setContentType("text/xml");
		httppost.setEntity(se);
		HttpResponse httpresponse = httpclient.execute(httppost);
		if(httpresponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		{
			HttpEntity resEntity = httpresponse.getEntity();
			StringWriter sw=new StringWriter();
			BufferedReader in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			String inputLine;
			// readLine strips line breaks, so content holds the whole reply joined into one line.
			while ((inputLine = in.readLine()) != null) {
				sw.append(inputLine);
			}
			in.close();
			String content=sw.toString();
			if(content.contains("<ErrorCode>NoError</ErrorCode>")){
				// For a reply holding <h:Version>V1</h:Version>, start lands just past the opening
				// tag and end lands at the closing tag, so version becomes "V1".
				int start = content.indexOf("<h:Version>")+"<h:Version>".length();
				int end = content.indexOf("</h:Version>", start);
				String version = content.substring(start, end);
				// A domain that the server refuses has no Value.
				if (!content.contains("<Value>")) return null;
				// Only the first Value element is read. The request asks for a single setting, so
				// this is that setting's value.
				start = content.indexOf("<Value>")+"<Value>".length();
				end = content.indexOf("</Value>", start);
				String serverUrl = content.substring(start, end);
				return new String[]{version, serverUrl};	
			}
		}
		Log.d(TAG, "end");
		return null;
	}

	/**
	 * Builds a GetDomainSettings envelope that asks for the single ExternalEwsUrl setting of one
	 * domain. Both url and domain are inserted as given, into the To header and the Domain
	 * element.
	 */
	private String getMessage(String url, String domain) {
		StringWriter sw=new StringWriter();
		sw.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<v:Header>");
		sw.append("<n0:RequestedServerVersion xmlns:n0=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\">Exchange2010</n0:RequestedServerVersion>");
		sw.append("<n1:Action xmlns:n1=\"http://www.w3.org/2005/08/addressing\">http://schemas.microsoft.com/exchange/2010/Autodiscover/Autodiscover/GetDomainSettings</n1:Action>");
		sw.append("<n2:To xmlns:n2=\"http://www.w3.org/2005/08/addressing\">");
		sw.append(url);
		sw.append("</n2:To>");
		sw.append("</v:Header>");
		sw.append("<v:Body>");
		sw.append("<GetDomainSettingsRequestMessage xmlns=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\">");
		sw.append("<n3:Request xmlns:n3=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\">");
		sw.append("<n3:Domains>");
		sw.append("<Domain>");
		sw.append(domain);
		sw.append("</Domain>");
		sw.append("</n3:Domains>");		
		sw.append("<n3:RequestedSettings>");
		sw.append("<Setting>ExternalEwsUrl</Setting>");
		sw.append("</n3:RequestedSettings>");	
		sw.append("</n3:Request>");	
		sw.append("</GetDomainSettingsRequestMessage>");	
		sw.append("</v:Body>");
		sw.append("</v:Envelope>");	
		return sw.toString();
	}

	
}
