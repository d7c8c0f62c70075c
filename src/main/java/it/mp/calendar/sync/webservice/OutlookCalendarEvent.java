package it.mp.calendar.sync.webservice;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import it.mp.calendar.sync.util.NTLMSchemeFactory;
import it.mp.calendar.sync.util.WriteDumpFile;
import it.mp.calendar.sync.util.XMLDOMParser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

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
import org.w3c.dom.NodeList;

/**
 * Finds the calendar items whose time lies in a window with one FindItem over a CalendarView,
 * without their bodies, which OutlookCalendarBodyEvent fetches later.
 */
public class OutlookCalendarEvent {
	private final static String TAG = "OutlookCalendarEvent";

	private String url = "";
	private String user="";
	private String password="";
	private String serverVersion="";
	private Locale mLocale;

	public OutlookCalendarEvent(Locale locale, String url, String user, String password, String serverVersion) {
		super();
		this.url = url;
		this.user = user;
		this.password = password;
		this.serverVersion = serverVersion;
		mLocale = locale;
	}

	/**
	 * Returns one CalendarItem per item of the window and stores the refresh as successful. A
	 * status other than 200 is thrown as HttpResponseException, a reply without NoError as
	 * IOException.
	 */
	public ArrayList<CalendarItem> execute(SharedPreferences prefs, Resources resources, String startDate, String endDate) throws IOException{
		Log.d(TAG, "start");
		ArrayList<CalendarItem> list = new ArrayList<CalendarItem>();
		HttpClient httpclient = new DefaultHttpClient();
		((AbstractHttpClient) httpclient).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
		NTCredentials creds=new NTCredentials(user, password, "", "");
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY,creds);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
		HttpPost httppost = new HttpPost(url);
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		String xml=getMessage(startDate, endDate);
		new WriteDumpFile().write();
		StringEntity se = new StringEntity(xml, HTTP.UTF_8);
		se.setContentType("text/xml");
		httppost.setEntity(se);
		HttpResponse httpresponse = httpclient.execute(httppost);
		int status = httpresponse.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
		}
		Document doc = new XMLDOMParser().getDocument(httpresponse.getEntity().getContent());
		String responseCode = doc.getElementsByTagName("m:ResponseCode").item(0).getTextContent();
		if (!"NoError".equals(responseCode)) {
			throw new IOException(responseCode);
		}
		NodeList items = doc.getElementsByTagName("t:CalendarItem");
		for (int i = 0; i < items.getLength(); i++) {
			list.add(new CalendarItem(items.item(i), mLocale));
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("STATUS_LAST_REFRESH", resources.getString(android.R.string.ok));
		editor.putString("DATE_LAST_REFRESH", String.valueOf(Calendar.getInstance().getTime()));
		editor.apply();
		Log.d(TAG, "end");
		return list;
	}

	/**
	 * A CalendarView from startDate to endDate, asking for the properties that
	 * CalendarItem(Node, Locale) reads, the body and attendees aside.
	 */
	private String getMessage(String startDate, String endDate) {
		StringWriter sw=new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<soap:Header><t:RequestServerVersion Version=\"");
		sw.append(serverVersion);
		sw.append("\" />");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		sw.append("<m:FindItem Traversal=\"Shallow\">");
		sw.append("<m:ItemShape>");
		sw.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sw.append("<t:AdditionalProperties>");
		sw.append("<t:FieldURI FieldURI=\"item:Subject\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:Start\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:End\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:StartTimeZone\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:IsAllDayEvent\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:Location\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:MyResponseType\" />");
		sw.append("<t:FieldURI FieldURI=\"calendar:LegacyFreeBusyStatus\" />");
		sw.append("<t:FieldURI FieldURI=\"item:LastModifiedTime\" />");
		sw.append("<t:FieldURI FieldURI=\"item:ReminderIsSet\" />");
		sw.append("<t:FieldURI FieldURI=\"item:ReminderMinutesBeforeStart\" />");
		sw.append("</t:AdditionalProperties>");
		sw.append("</m:ItemShape>");
		sw.append("<m:CalendarView StartDate=\"");
		sw.append(startDate);
		sw.append("\" EndDate=\"");
		sw.append(endDate);
		sw.append("\" />");
		sw.append("<m:ParentFolderIds>");
		sw.append("<t:DistinguishedFolderId Id=\"calendar\" />");
		sw.append("</m:ParentFolderIds>");
		sw.append("</m:FindItem>");
		sw.append("</soap:Body>");
		sw.append("</soap:Envelope>");
		return sw.toString();
	}
}
