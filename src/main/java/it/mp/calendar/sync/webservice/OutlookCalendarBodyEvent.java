/*
 * Fetches the full details of a given list of calendar items, body included as HTML, through a
 * SOAP GetItem call, and turns each item node in the reply into a CalendarItem. The constructor
 * takes the endpoint, NTLM credentials, the server version for the request header, the items to
 * fetch and a locale. Only the Id and ChangeKey of each item are used, and the locale is handed to
 * every CalendarItem built. execute sends the envelope from getMessage, parses the reply into a
 * DOM and walks it by fixed child positions, so it depends on the exact layout of the server's
 * reply.
 */
package it.mp.calendar.sync.webservice;

import android.util.Log;

import it.mp.calendar.sync.util.NTLMSchemeFactory;
import it.mp.calendar.sync.util.WriteDumpFile;
import it.mp.calendar.sync.util.XMLDOMParser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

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
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class OutlookCalendarBodyEvent {
	private final static String TAG = "OutCalendarBodyEvent"; 

	private String url = "";
	private String user="";
	private String password="";
	private String serverVersion="";
	/**
	 * Read only by getMessage. Each entry must supply getItemId and getChangeKey, which are
	 * written into the request's ItemIds.
	 */
	private ArrayList<CalendarItem> alItemsToRetrieve;
	private Locale mLocale;
	
	public OutlookCalendarBodyEvent(Locale locale, String url, String user, String password,
			String serverVersion, ArrayList<CalendarItem> alItemsToRetrieve) {
		super();
		this.url = url;
		this.user = user;
		this.password = password;
		this.serverVersion = serverVersion;
		this.alItemsToRetrieve = alItemsToRetrieve;
		mLocale = locale;
	}

	/**
	 * Returns the items parsed from a 200 reply. For any other status it returns an empty list,
	 * not null. Transport failures surface as IOException.
	 */
	public ArrayList<CalendarItem> execute() throws IOException{
		Log.d(TAG, "start");
		ArrayList<CalendarItem> list = new ArrayList<CalendarItem>();
		HttpClient httpclient = new DefaultHttpClient();
		((AbstractHttpClient) httpclient).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
		NTCredentials creds=new NTCredentials(user, password, "", "");
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY,creds);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
		HttpPost httppost = new HttpPost(url);
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		String xml=getMessage();
		new WriteDumpFile().write();
		// The same client setup as for autodiscover applies here: NTLM with AuthScope.ANY, a 5000
		// ms connect timeout and no 100-continue.
		StringEntity se = new StringEntity(xml, HTTP.UTF_8);  
		se.setContentType("text/xml");
		httppost.setEntity(se);
		HttpResponse httpresponse = httpclient.execute(httppost);
		if(httpresponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		{
			HttpEntity resEntity = httpresponse.getEntity();
			Document doc = new XMLDOMParser().getDocument(resEntity.getContent());
			// The path from the document's first child takes its second child, then two
			// first-child steps, to reach the node whose children are the per-item response
			// messages. size is the count of those messages. The fixed index 1 assumes no extra
			// nodes, such as whitespace text, sit before that child.
			int size = doc.getFirstChild().getChildNodes().item(1).getFirstChild().getFirstChild().getChildNodes().getLength();
			for (int i=0; i<size;i++){
				// The same path is walked again for each message. The message's last child is
				// taken as its items container, and every child of that container becomes a
				// CalendarItem, so one message can add several entries to the list.
				Node items = doc.getFirstChild().getChildNodes().item(1).getFirstChild().getFirstChild().getChildNodes().item(i).getLastChild();
				int sizeCal = items.getChildNodes().getLength();
				for (int j=0;j<sizeCal;j++){
					Node item = items.getChildNodes().item(j);
					list.add(new CalendarItem(item,mLocale));
				}
			}
		}	
		Log.d(TAG, "end");
		return list;
	}

	/**
	 * Requests the IdOnly base shape plus the listed additional properties, with the body as HTML.
	 * It writes one ItemId per entry of alItemsToRetrieve, in list order, so an empty list yields
	 * an empty ItemIds element.
	 */
	private String getMessage() {
		StringWriter sw=new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		// serverVersion is placed as given into the Version attribute of the request header.
		sw.append("<soap:Header> <t:RequestServerVersion Version=\"");
		sw.append(serverVersion);
		sw.append("\" />");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		sw.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sw.append("<ItemShape>");
		sw.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sw.append("<t:BodyType>HTML</t:BodyType>");
		sw.append("<t:AdditionalProperties>");
		sw.append("<t:FieldURI FieldURI=\"item:Subject\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:Location\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:Start\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:End\" />");
		sw.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
		sw.append("<t:FieldURI FieldURI=\"calendar:MyResponseType\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:OptionalAttendees\"/>");
		sw.append("<t:FieldURI FieldURI=\"item:LastModifiedTime\"/>");
		sw.append("<t:FieldURI FieldURI=\"calendar:Organizer\"/>");
		sw.append("<t:FieldURI FieldURI=\"calendar:RequiredAttendees\"/>");
		sw.append("<t:FieldURI FieldURI=\"calendar:LegacyFreeBusyStatus\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:Location\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:IsAllDayEvent\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:StartTimeZone\" />");
		sw.append("<t:FieldURI FieldURI=\"item:Body\"/>");
		sw.append("</t:AdditionalProperties>");
		sw.append("</ItemShape>");
		sw.append("<ItemIds>");
		for (CalendarItem calendarItem : alItemsToRetrieve) {
			sw.append("<t:ItemId Id=\"");
			sw.append(calendarItem.getItemId());
			sw.append("\" ChangeKey=\"");
			sw.append(calendarItem.getChangeKey());
			sw.append("\"/>");
		}
		sw.append("</ItemIds>");
		sw.append("</GetItem>");
		sw.append("</soap:Body>");
		sw.append(" </soap:Envelope>");
		return sw.toString();
	}
}
