/*
 * Sends one SOAP GetFolder request for the calendar folder to a given EWS address, authenticated
 * by NTLM, and reports whether the server answered NoError. The constructor only stores the
 * address, user, password and server version. execute then builds a fresh HTTP client, gets the
 * body from getMessage and posts it. It throws on any status other than 200 and otherwise parses
 * the reply into a DOM document. Nothing is kept between calls, so each execute repeats the whole
 * exchange with the server.
 */
package it.mp.calendar.sync.webservice;

import android.util.Log;

import it.mp.calendar.sync.util.NTLMSchemeFactory;
import it.mp.calendar.sync.util.WriteDumpFile;
import it.mp.calendar.sync.util.XMLDOMParser;

import java.io.IOException;
import java.io.StringWriter;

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
import org.ksoap2.transport.HttpResponseException;
import org.w3c.dom.Document;

/**
 * Checks an EWS address and the credentials without autodiscover, by reading the calendar
 * folder with one GetFolder call.
 */
public class OutlookCalendarWithoutDiscover {
	/**
	 * Tag for the debug lines that mark the start and the end of execute.
	 */
	private final static String TAG = "OutCalWithoutDiscover";

	/**
	 * The request is posted to this address as given, with no path added.
	 */
	private String url = "";
	private String user="";
	private String password="";
	/**
	 * Written into the RequestServerVersion header of the request body.
	 */
	private String serverVersion="";

	public OutlookCalendarWithoutDiscover(String url, String user, String password, String serverVersion) {
		super();
		this.url = url;
		this.user = user;
		this.password = password;
		this.serverVersion = serverVersion;
	}

	/**
	 * True when the reply carries NoError. A status other than 200 is thrown as
	 * HttpResponseException with that status, so 401 reads as access denied.
	 */
	public boolean execute() throws IOException{
		Log.d(TAG, "start");
		// A new client is built for each call. The NTLM scheme registered next under "ntlm" lets
		// it answer the server's NTLM challenge with the credentials below.
		HttpClient httpclient = new DefaultHttpClient();
		((AbstractHttpClient) httpclient).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
		// Workstation and domain are empty, so the user string is sent as it is. AuthScope.ANY
		// then makes these credentials apply to whatever host and realm sends a challenge.
		NTCredentials creds=new NTCredentials(user, password, "", "");
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY,creds);
		// Limits only the connection setup, to 5000 ms; no socket read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
		HttpPost httppost = new HttpPost(url);
		// With expect-continue off, the body goes out with the headers and the client doesn't wait
		// for an interim reply first.
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		String xml=getMessage();
		new WriteDumpFile().write();
		StringEntity se = new StringEntity(xml, HTTP.UTF_8);
		// The Content-Type header becomes plain text/xml; the body bytes are UTF-8 from the line
		// above.
		se.setContentType("text/xml");
		httppost.setEntity(se);
		HttpResponse httpresponse = httpclient.execute(httppost);
		int status = httpresponse.getStatusLine().getStatusCode();
		// Any other status, such as 401 or 503, stops here before the body is parsed.
		if (status != HttpStatus.SC_OK) {
			throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
		}
		Document doc = new XMLDOMParser().getDocument(httpresponse.getEntity().getContent());
		Log.d(TAG, "end");
		// The match is on the literal tag name with its m: prefix, and only the first ResponseCode
		// element is read.
		return "NoError".equals(doc.getElementsByTagName("m:ResponseCode").item(0).getTextContent());
	}

	/**
	 * Builds the envelope as one string: a header that names the server version and a body that
	 * asks for the calendar distinguished folder.
	 */
	private String getMessage() {
		StringWriter sw=new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<soap:Header><t:RequestServerVersion Version=\"");
		// Inserted between the quotes as given, with no escaping.
		sw.append(serverVersion);
		sw.append("\" />");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		sw.append("<m:GetFolder>");
		// IdOnly keeps the reply down to the folder id, since execute checks only the response
		// code.
		sw.append("<m:FolderShape><t:BaseShape>IdOnly</t:BaseShape></m:FolderShape>");
		sw.append("<m:FolderIds><t:DistinguishedFolderId Id=\"calendar\" /></m:FolderIds>");
		sw.append("</m:GetFolder>");
		sw.append("</soap:Body>");
		sw.append("</soap:Envelope>");
		return sw.toString();
	}
}
