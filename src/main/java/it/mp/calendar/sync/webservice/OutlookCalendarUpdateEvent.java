/*
 * Sends the user's answer to a meeting item, which is accept, decline or tentative, as a SOAP
 * CreateItem call. On success it stores the Id and ChangeKey found in the reply back into the
 * item. execute picks one of three envelope builders from the item's MyResponseType, posts the
 * envelope with NTLM credentials on a new client, and scans the reply text for the NoError
 * response code and the first ItemId. The three builders differ only in the response element they
 * wrap and in their message disposition.
 */
package it.mp.calendar.sync.webservice;

import android.util.Log;

import it.mp.calendar.sync.util.NTLMSchemeFactory;
import it.mp.calendar.sync.util.WriteDumpFile;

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

public class OutlookCalendarUpdateEvent {
	private final static String TAG = "OutlookCalendarUpdEvent"; 

	private String url = "";
	private String user="";
	private String password="";
	/**
	 * Passed to each builder and written into the Version attribute of its request header.
	 */
	private String serverVersion="";
	
	public OutlookCalendarUpdateEvent(String url, String user,String password, String serverVersion) {
		super();
		this.url = url;
		this.user = user;
		this.password = password;
		this.serverVersion = serverVersion;
	}

	/**
	 * Returns true only when the status is 200 and the reply carries NoError, and only then is ci
	 * updated in place, from the reply's ItemId if it has one. In every other case it returns false
	 * and ci is left as it was.
	 */
	public boolean execute(CalendarItem ci) throws IOException{
		Log.i(TAG, "start");
		// Stays false unless a 200 reply is read and found to carry NoError.
		boolean itemIdAndChangeKey  = false;
		HttpClient httpclient = new DefaultHttpClient();
		((AbstractHttpClient) httpclient).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
		NTCredentials creds=new NTCredentials(user, password, "", "");
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY,creds);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
		HttpPost httppost = new HttpPost(url);
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		String xml = "";
		// The match is case-insensitive. Any value other than Accept or Decline, including null,
		// sends a tentative answer, because both equalsIgnoreCase checks return false for null.
		if ("Accept".equalsIgnoreCase(ci.getMyResponseType())) 		
			xml=this.setMessageAccept(ci, serverVersion);
		else if ("Decline".equalsIgnoreCase(ci.getMyResponseType()))
			xml=this.setMessageDeclined(ci, serverVersion);
		else
			xml=this.setMessageTentative(ci, serverVersion);
		new WriteDumpFile().write();
		// The client setup matches the other calls: NTLM credentials offered for any scope, a 5000
		// ms connect timeout and no 100-continue.
		StringEntity se = new StringEntity(xml, HTTP.UTF_8);  
		se.setContentType("text/xml");
		httppost.setEntity(se);
		HttpResponse httpresponse = httpclient.execute(httppost);
		Log.i(TAG, "status:"+httpresponse.getStatusLine().getStatusCode());
		if(httpresponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
			HttpEntity resEntity = httpresponse.getEntity();
			StringWriter sw=new StringWriter();
			BufferedReader in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			String inputLine;
			// Line breaks are dropped here, so the tag and attribute searches below run over one
			// joined line.
			while ((inputLine = in.readLine()) != null) {
				sw.append(inputLine);
			}
			in.close();
			String content=sw.toString();
			// Only the m-prefixed ResponseCode form is recognised. A reply that writes the code
			// with any other prefix is treated as a failure.
			boolean success = content.contains("<m:ResponseCode>NoError</m:ResponseCode>");
			// A reply with no ItemId (as for a sent answer) still counts as a success.
			if(success && content.contains("<t:ItemId Id=\"")){
				// For a reply holding <t:ItemId Id="A1" ChangeKey="K9"/>, start lands just after
				// Id=" and end lands at the next quote, so itemId becomes "A1".
				int start = content.indexOf("<t:ItemId Id=\"")+"<t:ItemId Id=\"".length();
				int end = content.indexOf("\"", start);
				String itemId = content.substring(start, end);
				ci.setItemID(itemId);
				// This search starts at the beginning of content, not at the ItemId, so it picks
				// up the first ChangeKey attribute anywhere in the reply. For the example above
				// that gives "K9".
				start = content.indexOf("ChangeKey=\"")+"ChangeKey=\"".length();
				end = content.indexOf("\"", start);
				String changeKey = content.substring(start, end);
				ci.setChangeKey(changeKey);
			}
			// The result follows success alone, so a NoError reply with no ItemId returns true
			// while ci keeps its old Id and ChangeKey.
			itemIdAndChangeKey = success;
		}
		Log.i(TAG, "end");
		return itemIdAndChangeKey;
	}

	/**
	 * Wraps ci's current Id and ChangeKey in an AcceptItem reference, with disposition
	 * SendAndSaveCopy, which it shares with the decline builder. version fills the header's
	 * Version attribute.
	 */
	private String setMessageAccept(CalendarItem ci, String version) {
		StringWriter sw=new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"  xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<soap:Header>");
		sw.append("<t:RequestServerVersion Version=\"");
		sw.append(version);
		sw.append("\" />");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		sw.append("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\">");
		sw.append("<m:Items>");
		sw.append("<t:AcceptItem>");
		sw.append("<t:ReferenceItemId Id=\"");
		sw.append(ci.getItemId());
		sw.append("\" ChangeKey=\"");
		sw.append(ci.getChangeKey());
		sw.append("\"/>");
		sw.append("</t:AcceptItem>");
		sw.append("</m:Items>");
		sw.append("</m:CreateItem>");
		sw.append("</soap:Body>");
		sw.append("</soap:Envelope>");
		return sw.toString();
	}
	
	/**
	 * Wraps ci's Id and ChangeKey in a TentativelyAcceptItem reference. This is the only builder
	 * using the SaveCopy disposition rather than SendAndSaveCopy.
	 */
	private String setMessageTentative(CalendarItem ci, String version) {
		StringWriter sw=new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"  xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<soap:Header>");
		sw.append("<t:RequestServerVersion Version=\"");
		sw.append(version);
		sw.append("\" />");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		sw.append("<m:CreateItem MessageDisposition=\"SaveCopy\">");
		sw.append("<m:Items>");
		sw.append("<t:TentativelyAcceptItem>");
		sw.append("<t:ReferenceItemId Id=\"");
		sw.append(ci.getItemId());
		sw.append("\" ChangeKey=\"");
		sw.append(ci.getChangeKey());
		sw.append("\"/>");
		sw.append("</t:TentativelyAcceptItem>");
		sw.append("</m:Items>");
		sw.append("</m:CreateItem>");
		sw.append("</soap:Body>");
		sw.append("</soap:Envelope>");
		return sw.toString();
	}
	
	/**
	 * Wraps ci's Id and ChangeKey in a DeclineItem reference with SendAndSaveCopy. Apart from that
	 * element, the envelope is the same as the accept builder's.
	 */
	private String setMessageDeclined(CalendarItem ci, String version) {
		StringWriter sw=new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"  xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<soap:Header>");
		sw.append("<t:RequestServerVersion Version=\"");
		sw.append(version);
		sw.append("\" />");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		sw.append("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\">");
		sw.append("<m:Items>");
		sw.append("<t:DeclineItem>");
		sw.append("<t:ReferenceItemId Id=\"");
		sw.append(ci.getItemId());
		sw.append("\" ChangeKey=\"");
		sw.append(ci.getChangeKey());
		sw.append("\"/>");
		sw.append("</t:DeclineItem>");
		sw.append("</m:Items>");
		sw.append("</m:CreateItem>");
		sw.append("</soap:Body>");
		sw.append("</soap:Envelope>");
		return sw.toString();
	}
}
