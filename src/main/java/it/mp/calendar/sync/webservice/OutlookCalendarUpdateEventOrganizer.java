/*
 * Sends one calendar item to an Exchange Web Services endpoint as a SOAP request over HTTP POST
 * with NTLM credentials. execute picks setCreateMessage when the item has no id and
 * setUpdateMessage otherwise; both assemble the XML from small field builders that share
 * calculateDate and calculateTimeZone. On an HTTP 200 reply containing NoError, the returned
 * ItemId and ChangeKey are written back into the same item, which getCalendarItem then exposes.
 * The GMT formatter is one shared SimpleDateFormat, which is not thread-safe, so one instance
 * should not run execute on several threads at once.
 */
package it.mp.calendar.sync.webservice;

import android.util.Log;

import it.mp.calendar.sync.util.NTLMSchemeFactory;
import it.mp.calendar.sync.util.TimeZoneConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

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

public class OutlookCalendarUpdateEventOrganizer {

	private static final String TAG = "OutCalendarUpdateEvent";

	/**
	 * Pattern has no zone marker; calculateDate turns the space into T and appends Z, giving an
	 * ISO-8601 UTC timestamp such as the form yyyy-MM-ddTHH:mm:ssZ.
	 */
	private DateFormat sdfgmt;

	private String url;
	private String user;
	private String password;
	/**
	 * Replaced on every execute call and mutated in place with the server's ids on success.
	 */
	private CalendarItem mCalendarItem = null;
	/**
	 * Written verbatim into the RequestServerVersion header of both request kinds.
	 */
	private String serverVersion;

	public OutlookCalendarUpdateEventOrganizer(String url, String user, String password, String serverVersion) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.serverVersion = serverVersion;
		sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdfgmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Returns true only for status 200 whose body contains a NoError response code; any other
	 * status or response code gives false, and network failures propagate as IOException. A new
	 * client is built per call, so no connection or auth state carries over between calls.
	 */
	public boolean execute(CalendarItem ci) throws IOException {
		mCalendarItem = ci;
		Log.i(TAG, "start");
		HttpClient httpclient = new DefaultHttpClient();
		((AbstractHttpClient) httpclient).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
		// Workstation and domain are passed as empty strings, so only user and password identify
		// the account.
		NTCredentials creds = new NTCredentials(user, password, "", "");
		((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
		// This bounds only connection setup; no read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
		HttpPost httppost = new HttpPost(this.url);
		// Without this the client would send Expect: 100-continue and wait for an interim reply
		// before sending the SOAP body.
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		String xml = "";
		// items without an id are new and must be created, the others updated
		if (ci.getItemId() == null) {
			xml = setCreateMessage(ci, this.serverVersion);
		} else {
			xml = setUpdateMessage(ci, this.serverVersion);
		}
		// UTF-8 here matches the encoding declared in the XML prolog the message builders write.
		StringEntity se = new StringEntity(xml,HTTP.UTF_8);
		se.setContentType("text/xml");
		httppost.setEntity(se);
		HttpResponse httpresponse = httpclient.execute(httppost);
		Log.i(TAG,"status:"+httpresponse.getStatusLine().getStatusCode());
		if(httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
			HttpEntity resEntity = httpresponse.getEntity();
			StringWriter sw = new StringWriter();
			// readLine drops line breaks, so the whole reply is joined into one string for the
			// substring searches below; decoding uses the platform default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				sw.append(inputLine);
			}
			in.close();
			String response = sw.toString();
			// The reply is scanned as text, not parsed: the first ItemId Id attribute and the
			// first ChangeKey attribute anywhere in it are taken. For a reply holding ItemId
			// Id="A" ChangeKey="B", start lands just after Id=" and end at the next quote,
			// yielding A, then likewise B.
			if (response.contains("<m:ResponseCode>NoError</m:ResponseCode>")) {
				int start = response.indexOf("<t:ItemId Id=\"") + "<t:ItemId Id=\"".length();
				int end = response.indexOf("\"", start);
				mCalendarItem.setItemID(response.substring(start, end));
				start = response.indexOf("ChangeKey=\"") + "ChangeKey=\"".length();
				end = response.indexOf("\"", start);
				mCalendarItem.setChangeKey(response.substring(start, end));
				return true;
			}
		}
		// Reached only on the false paths; the success path returns before logging.
		Log.i(TAG, "end");
		return false;
	}

	/**
	 * Null before the first execute; afterwards the last item passed in, carrying the server ids
	 * if that call succeeded.
	 */
	public CalendarItem getCalendarItem() {
		return mCalendarItem;
	}

	// escapes text placed inside the SOAP request
	private static String escapeXml(String value) {
		// Null passes through; StringWriter.append then writes the text "null", which is what a
		// null attendee name or email becomes.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities produced by the later replacements are
		// not escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * An empty string for null means the update leaves the subject untouched instead of clearing
	 * it.
	 */
	private String setSubject(String subject) {
		StringWriter sw = new StringWriter();
		if (subject != null) {
			sw.append("<t:SetItemField>");
			sw.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
			sw.append("<t:CalendarItem>");
			sw.append("<t:Subject>");
			sw.append(escapeXml(subject));
			sw.append("</t:Subject>");
			sw.append("</t:CalendarItem>");
			sw.append("</t:SetItemField>");
		}
		return sw.toString();
	}

	/**
	 * Body is always sent as plain text; null likewise yields no change.
	 */
	private String setBody(String body) {
		StringWriter sw = new StringWriter();
		if (body != null) {
			sw.append("<t:SetItemField>");
			sw.append("<t:FieldURI FieldURI=\"item:Body\"/>");
			sw.append("<t:CalendarItem>");
			sw.append("<t:Body BodyType=\"Text\">");
			sw.append(escapeXml(body));
			sw.append("</t:Body>");
			sw.append("</t:CalendarItem>");
			sw.append("</t:SetItemField>");
		}
		return sw.toString();
	}

	/**
	 * Always emitted, as the literal true or false.
	 */
	private String setAllDayEvent(boolean isAllDay) {
		StringWriter sw = new StringWriter();
		sw.append("<t:SetItemField>");
		sw.append("<t:FieldURI FieldURI=\"calendar:IsAllDayEvent\"/>");
		sw.append("<t:CalendarItem>");
		sw.append("<t:IsAllDayEvent>");
		sw.append(String.valueOf(isAllDay));
		sw.append("</t:IsAllDayEvent>");
		sw.append("</t:CalendarItem>");
		sw.append("</t:SetItemField>");
		return sw.toString();
	}

	private String setLocation(String location) {
		StringWriter sw = new StringWriter();
		if (location != null) {
			sw.append("<t:SetItemField>");
			sw.append("<t:FieldURI FieldURI=\"calendar:Location\"/>");
			sw.append("<t:CalendarItem>");
			sw.append("<t:Location>");
			sw.append(escapeXml(location));
			sw.append("</t:Location>");
			sw.append("</t:CalendarItem>");
			sw.append("</t:SetItemField>");
		}
		return sw.toString();
	}

	/**
	 * Unlike subject or location, start and end are always sent, so every update rewrites both
	 * times.
	 */
	private String setStartDate(long date, boolean isAllDay, TimeZone timeZone) {
		StringWriter sw = new StringWriter();
		sw.append("<t:SetItemField>");
		sw.append("<t:FieldURI FieldURI=\"calendar:Start\"/>");
		sw.append("<t:CalendarItem>");
		sw.append("<t:Start>");
		sw.append(calculateDate(date, isAllDay, timeZone));
		sw.append("</t:Start>");
		sw.append("</t:CalendarItem>");
		sw.append("</t:SetItemField>");
		return sw.toString();
	}

	private String setEndDate(long date, boolean isAllDay, TimeZone timeZone) {
		StringWriter sw = new StringWriter();
		sw.append("<t:SetItemField>");
		sw.append("<t:FieldURI FieldURI=\"calendar:End\"/>");
		sw.append("<t:CalendarItem>");
		sw.append("<t:End>");
		sw.append(calculateDate(date, isAllDay, timeZone));
		sw.append("</t:End>");
		sw.append("</t:CalendarItem>");
		sw.append("</t:SetItemField>");
		return sw.toString();
	}

	/**
	 * A null or empty list produces no change, so an update never clears the attendee list.
	 */
	private String setForUpdateRequiredAttendees(ArrayList<CalendarItem.MailBox> attendee) {
		StringWriter sw = new StringWriter();
		if (attendee != null && attendee.size() > 0) {
			sw.append("<t:SetItemField>");
			sw.append("<t:FieldURI FieldURI=\"calendar:RequiredAttendees\"/>");
			sw.append("<t:CalendarItem>");
			setRequiredAttendees(attendee, sw);
			sw.append("</t:CalendarItem>");
			sw.append("</t:SetItemField>");
		}

		return sw.toString();

	}

	/**
	 * Appends into the caller's writer; create uses it inline in the item, update wraps it in a
	 * SetItemField.
	 */
	private void setRequiredAttendees(ArrayList<CalendarItem.MailBox> attendee, StringWriter sw) {
		if (attendee != null && attendee.size() > 0) {
			sw.append("<t:RequiredAttendees>");
			for (CalendarItem.MailBox mailBox : attendee) {
				sw.append("<t:Attendee>");
				sw.append("<t:Mailbox>");
				sw.append("<t:Name>");
				sw.append(escapeXml(mailBox.getName()));
				sw.append("</t:Name>");
				sw.append("<t:EmailAddress>");
				sw.append(escapeXml(mailBox.getEmail()));
				sw.append("</t:EmailAddress>");
				sw.append("</t:Mailbox>");
				sw.append("</t:Attendee>");
			}
			sw.append("</t:RequiredAttendees>");

		}
	}

	/**
	 * The TimeZoneContext header tells the server which zone the timestamps belong to; ItemId and
	 * ChangeKey are inserted without escaping.
	 */
	private String setUpdateMessage(CalendarItem ci, String version) {
		final StringWriter sw = new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"");
		sw.append(" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<soap:Header>");
		sw.append("<t:RequestServerVersion Version=\"");
		sw.append(version);
		sw.append("\" />");
		sw.append("<t:TimeZoneContext>");
		sw.append("<t:TimeZoneDefinition Id=\"");
		sw.append(calculateTimeZone(ci.isAllDayEvent(), ci.getTimeZone()));
		sw.append("\" />");
		sw.append("</t:TimeZoneContext>");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		// AlwaysOverwrite makes the server apply the changes even if the stored ChangeKey is
		// newer.
		sw.append("<m:UpdateItem MessageDisposition=\"SendAndSaveCopy\" ConflictResolution=\"AlwaysOverwrite\" SendMeetingInvitationsOrCancellations=\"");
		sw.append(meetingUpdateInvitation());
		sw.append("\">");
		sw.append("<m:ItemChanges>");
		sw.append("<t:ItemChange>");
		sw.append("<t:ItemId Id=\"");
		sw.append(ci.getItemId());
		sw.append("\" ChangeKey=\"");
		sw.append(ci.getChangeKey());
		sw.append("\"/>");
		sw.append("<t:Updates>");
		sw.append(setSubject(ci.getSubject()));
		sw.append(setBody(ci.getBody()));
		sw.append(setStartDate(ci.getStart(), ci.isAllDayEvent(), ci.getTimeZone()));
		sw.append(setEndDate(ci.getEnd(), ci.isAllDayEvent(), ci.getTimeZone()));
		sw.append(setAllDayEvent(ci.isAllDayEvent()));
		sw.append(setLocation(ci.getLocation()));
		sw.append(setForUpdateRequiredAttendees(ci.getAttendees()));
		sw.append("</t:Updates>");
		sw.append("</t:ItemChange>");
		sw.append("</m:ItemChanges>");
		sw.append("</m:UpdateItem>");
		sw.append("</soap:Body>");
		sw.append("</soap:Envelope>");
		return sw.toString();

	}

	/**
	 * Creates the item in the calendar distinguished folder with a fixed 15-minute reminder and
	 * the item's availability as free/busy status; optional fields are simply omitted when null.
	 */
	private String setCreateMessage(CalendarItem ci, String version) {
		final StringWriter sw = new StringWriter();
		sw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sw.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sw.append("<soap:Header>");
		sw.append("<t:RequestServerVersion Version=\"");
		sw.append(version);
		sw.append("\" />");
		sw.append("<t:TimeZoneContext>");
		sw.append("<t:TimeZoneDefinition Id=\"");
		sw.append(calculateTimeZone(ci.isAllDayEvent(), ci.getTimeZone()));
		sw.append("\" />");
		sw.append("</t:TimeZoneContext>");
		sw.append("</soap:Header>");
		sw.append("<soap:Body>");
		sw.append("<m:CreateItem SendMeetingInvitations=\"");
		sw.append(meetingInvitation());
		sw.append("\">");
		sw.append("<m:SavedItemFolderId>");
		sw.append("<t:DistinguishedFolderId Id=\"calendar\" />");
		sw.append("</m:SavedItemFolderId>");
		sw.append("<m:Items>");
		sw.append("<t:CalendarItem>");
		if (ci.getSubject() != null) {
			sw.append("<t:Subject>");
			sw.append(escapeXml(ci.getSubject()));
			sw.append("</t:Subject>");
		}
		if (ci.getBody() != null) {
			sw.append("<t:Body BodyType=\"Text\">");
			sw.append(escapeXml(ci.getBody()));
			sw.append("</t:Body>");
		}
		sw.append("<t:ReminderIsSet>true</t:ReminderIsSet>");
		sw.append("<t:ReminderMinutesBeforeStart>15</t:ReminderMinutesBeforeStart>");
		getStartEndTime(ci, sw);
		sw.append("<t:IsAllDayEvent>");
		sw.append(String.valueOf(ci.isAllDayEvent()));
		sw.append("</t:IsAllDayEvent>");
		sw.append("<t:LegacyFreeBusyStatus>");
		sw.append(ci.getDecodedAvailability());
		sw.append("</t:LegacyFreeBusyStatus>");
		if (ci.getLocation() != null) {
			sw.append("<t:Location>");
			sw.append(escapeXml(ci.getLocation()));
			sw.append("</t:Location>");
		}
		setRequiredAttendees(ci.getAttendees(), sw);
		sw.append("</t:CalendarItem>");
		sw.append("</m:Items>");
		sw.append("</m:CreateItem>");
		sw.append("</soap:Body>");
		sw.append("</soap:Envelope>");
		return sw.toString();

	}

	/**
	 * Invitations for a new item go to every attendee.
	 */
	private String meetingInvitation() {
		return "SendToAllAndSaveCopy";
	}

	/**
	 * Updates notify only attendees affected by the change.
	 */
	private String meetingUpdateInvitation() {
		return "SendOnlyToChanged";
	}

	/**
	 * Start must precede End here, as the create message writes them between the reminder and the
	 * all-day flag.
	 */
	private void getStartEndTime(CalendarItem ci, StringWriter sw) {
		sw.append("<t:Start>");
		sw.append(calculateDate(ci.getStart(), ci.isAllDayEvent(), ci.getTimeZone()));
		sw.append("</t:Start>");
		sw.append("<t:End>");
		sw.append(calculateDate(ci.getEnd(), ci.isAllDayEvent(), ci.getTimeZone()));
		sw.append("</t:End>");
	}

	/**
	 * For timed events the Calendar in timeZone returns the same instant from getTime, so the zone
	 * does not change the output and the result is the plain UTC instant. Any exception is logged
	 * and null returned, which the callers append as the text null.
	 */
	private CharSequence calculateDate(long date, boolean allDayEvent, TimeZone timeZone) {
		try {
			if (allDayEvent) {
				// all-day dates are shifted by the local offset before formatting as GMT
				Calendar cal = Calendar.getInstance();
				// The offset is the device default zone's at date. Example: for a date that is
				// midnight UTC in a zone at UTC+2 (offset 7,200,000 ms), the shift gives 22:00 UTC
				// the previous day, which is local midnight there.
				cal.setTimeInMillis(date - cal.getTimeZone().getOffset(date));
				String str = sdfgmt.format(cal.getTime());
				return str.replace(" ", "T") + "Z";
			}
			Calendar cal = Calendar.getInstance(timeZone);
			cal.setTimeInMillis(date);
			String str = sdfgmt.format(cal.getTime());
			return str.replace(" ", "T") + "Z";
		} catch (Exception e) {
			Log.e(TAG, "calculateDate", e);
		}
		return null;
	}

	/**
	 * All-day events use the device default zone, matching the shift calculateDate applies; timed
	 * events use the item's zone. When the converter has no Exchange code the id falls back to
	 * UTC.
	 */
	private CharSequence calculateTimeZone(boolean allDayEvent, TimeZone timeZone) {
		String idExchange;
		if (allDayEvent) {
			idExchange = TimeZoneConverter.getInstance().getExchangeCode(TimeZone.getDefault());
		} else {
			idExchange = TimeZoneConverter.getInstance().getExchangeCode(timeZone);
		}
		if (idExchange == null){
			idExchange = "UTC";
		}
		return idExchange;
	}
}
