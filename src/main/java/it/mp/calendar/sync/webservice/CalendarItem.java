/*
 * Holds one calendar event as it passes between a server's XML item and the Android calendar
 * provider. An item is built either from a provider row's values or from an XML item node. The
 * node constructor reads the node's child elements into fields, then turns the start and end text
 * into millisecond times. toContentValue and the getContentValue* methods build provider rows for
 * the event and its extended properties, including MD5 hashes of a full and a light text form that
 * a caller can compare across syncs. The inner MailBox reads organizer and attendee elements and
 * builds attendee rows; it is non-static, so every MailBox is created through a CalendarItem.
 */
package it.mp.calendar.sync.webservice;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.text.Html;
import android.util.Log;

import it.mp.calendar.sync.util.TimeZoneConverter;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Node;

/**
 * The lint suppression covers the SimpleDateFormat instances built without a locale; each uses a
 * fixed numeric pattern, so the default locale does not change how they parse.
 */
@SuppressLint("SimpleDateFormat")
public class CalendarItem {

	public static final String PREFIX = "EVENTS BY OUTLOOK SYNC:";
	/**
	 * These names are written as ExtendedProperties.NAME by the getContentValue* methods, so the
	 * stored rows can be found again by the same keys.
	 */
	public static final String HASH_STRING = "HASH";
	public static final String HASH_LIGHT_STRING = "HASH_LIGHT";
	public static final String CHANGE_KEY = "CHANGE_KEY";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
	// Color Key - Availability
	public static final int COLOR_KEY_BUSY = 0;
	public static final int COLOR_KEY_TENTATIVE = 1;
	public static final int COLOR_KEY_FREE = 2;
	public static final int COLOR_KEY_OOF = 3;
	/**
	 * Both flags turn true only when the node constructor meets the matching element.
	 * toContentValue writes availability, color and alarm only when a flag is set, so an item
	 * built from provider values never writes them.
	 */
	private boolean isSettedStatus = false;
	private boolean isSettedReminder = false;
	private boolean isOrganizer;
	/**
	 * The value -1 means "not decoded yet"; getDecodedMyResponseType fills it lazily from the
	 * myResponseType text.
	 */
	private int decodedMyResponseType = -1;
	/**
	 * Holds one of the COLOR_KEY_* values, or -1 when no status was given; getDecodedAvailability
	 * reports -1 as "Free".
	 */
	private int colorAvailability = -1;
	private MailBox organizer;
	private ArrayList<MailBox> attendees;
	private ArrayList<MailBox> optAttendees;
	private boolean reminderIsSet;
	private int reminderMinutesBeforeStart;
	/**
	 * Set only by the provider-values constructor; it stays 0 for items read from XML.
	 */
	private long idGoogle;
	/**
	 * Milliseconds in UTC. It is parsed from the XML text in GMT and stays 0 if parsing fails.
	 */
	private long lastModifiedTime;
	private Locale mLocale;
	private static final String TAG = "CalendarItem";
	private boolean isAllDayEvent = false;
	private long startTime;
	private long endTime;
	private String subject;
	private String location;
	private String body;
	private String myResponseType;
	private int availability;
	private TimeZone timeZone;
	private String itemID;
	private String changeKEY;
	/**
	 * Raw start and end text with "T" replaced by a space. It is read only at the end of the node
	 * constructor.
	 */
	private String start;
	private String end;
	/**
	 * Tag names are compared with getNodeName exactly, "t:" prefix included, so a document using
	 * another prefix matches nothing. Only IsAllDayEvent is compared ignoring case.
	 */
	private static final String XML_ITEM_ID = "t:ItemId";
	private static final String XML_SUBJECT = "t:Subject";
	private static final String XML_TIMEZONE = "t:StartTimeZone";
	private static final String XML_START = "t:Start";
	private static final String XML_END = "t:End";
	private static final String XML_LOCATION = "t:Location";
	private static final String XML_BODY = "t:Body";
	private static final String XML_MY_RESPONSE_TYPE = "t:MyResponseType";
	private static final String XML_STATUS = "t:LegacyFreeBusyStatus";
	private static final String XML_IS_ALL_DAY = "t:IsAllDayEvent";
	private static final String XML_ORGANIZER = "t:Organizer";
	private static final String XML_REQUIRED_ATTENDEES = "t:RequiredAttendees";
	private static final String XML_OPTIONAL_ATTENDEES = "t:OptionalAttendees";
	private static final String XML_LAST_MODIFIED_TIME = "t:LastModifiedTime";
	private static final String XML_REMINDER = "t:ReminderIsSet";
	private static final String XML_REMINDER_MINUTES_BEFORE_START = "t:ReminderMinutesBeforeStart";

	/**
	 * Builds an item from provider values. The provider's int response status is turned into the
	 * text form toContentValue reads; any other status becomes "Unknown", which toContentValue
	 * writes as tentative. Because decodedMyResponseType is set here and is not -1,
	 * getDecodedMyResponseType returns the passed int unchanged.
	 */
	public CalendarItem(Locale locale, long idGoogle, String itemId, String changeKey, String subject, Long start, Long end, String location, String description, Long lastModifiedTime,
			boolean isOrganizer, int myResponseType, boolean isAllDayEvent, int availability, int colorAvailability, String timeZone) {
		mLocale = locale;
		this.idGoogle = idGoogle;
		this.itemID = itemId;
		this.changeKEY = changeKey;
		this.subject = subject;
		this.location = location;
		this.startTime = start;
		this.endTime = end;
		// TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown zone
		// name quietly becomes GMT.
		this.timeZone = TimeZone.getTimeZone(timeZone);
		this.body = description;
		this.attendees = new ArrayList<MailBox>();
		this.optAttendees = new ArrayList<MailBox>();
		this.lastModifiedTime = lastModifiedTime;
		this.isOrganizer = isOrganizer;
		this.decodedMyResponseType = myResponseType;
		if (decodedMyResponseType == Attendees.ATTENDEE_STATUS_ACCEPTED) {
			this.myResponseType = "Accept";
		} else if (decodedMyResponseType == Attendees.ATTENDEE_STATUS_DECLINED) {
			this.myResponseType = "Decline";
		} else if (decodedMyResponseType == Attendees.ATTENDEE_STATUS_TENTATIVE) {
			this.myResponseType = "Tentative";
		} else {
			this.myResponseType = "Unknown";
		}
		this.isAllDayEvent = isAllDayEvent;
		this.availability = availability;
		this.colorAvailability = colorAvailability;

	}

	/**
	 * sdfgmt reads times as GMT. sdfmad uses the same pattern but is set to the event's zone once
	 * that zone is known after the loop. Only direct children are examined, unknown elements are
	 * ignored, and a repeated element overwrites the earlier one.
	 */
	public CalendarItem(Node item, Locale locale) {
		SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdfgmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat sdfmad = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mLocale = locale;
		isSettedStatus = false;
		isSettedReminder = false;
		attendees = new ArrayList<CalendarItem.MailBox>();
		optAttendees = new ArrayList<CalendarItem.MailBox>();
		int size = item.getChildNodes().getLength();
		Node nodo;
		for (int i = 0; i < size; i++) {
			nodo = item.getChildNodes().item(i);
			if (XML_ITEM_ID.equals(nodo.getNodeName())) {
				// Id and ChangeKey come from the element's attributes, not its text.
				itemID = nodo.getAttributes().getNamedItem("Id").getTextContent();
				changeKEY = nodo.getAttributes().getNamedItem("ChangeKey").getTextContent();
			} else if (XML_SUBJECT.equals(nodo.getNodeName())) {
				subject = nodo.getTextContent();
			} else if (XML_REMINDER.equals(nodo.getNodeName())) {
				isSettedReminder = true;
				// Boolean.valueOf gives true only for "true", ignoring case; any other text, empty
				// text included, gives false.
				reminderIsSet = Boolean.valueOf(nodo.getTextContent());
			} else if (XML_START.equals(nodo.getNodeName())) {
				// Replacing "T" makes the text fit the pattern. For example, "…T09:30:00Z" becomes
				// "… 09:30:00Z", and parse reads 09:30:00 while leaving the trailing "Z" unread.
				start = nodo.getTextContent().replace("T", " ");
			} else if (XML_END.equals(nodo.getNodeName())) {
				end = nodo.getTextContent().replace("T", " ");
			} else if (XML_IS_ALL_DAY.equalsIgnoreCase(nodo.getNodeName())) {
				isAllDayEvent = Boolean.valueOf(nodo.getTextContent());
			} else if (XML_LAST_MODIFIED_TIME.equals(nodo.getNodeName())) {
				try {
					String value = nodo.getTextContent().replace("T", " ");
					// The Calendar only carries the parsed Date across. On a parse failure the
					// error is logged and lastModifiedTime keeps its previous value.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), mLocale);
					SimpleDateFormat sdfFomOutlook = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdfFomOutlook.setTimeZone(TimeZone.getTimeZone("GMT"));
					cal.setTime(sdfFomOutlook.parse(value));
					lastModifiedTime = cal.getTimeInMillis();
				} catch (ParseException e) {
					Log.e(TAG, "constructor startDate", e);
				}
			} else if (XML_STATUS.equals(nodo.getNodeName())) {
				// "busy" gives busy with COLOR_KEY_BUSY, and "Free" gives free with
				// COLOR_KEY_FREE. Any text other than the three named values, such as "OOF", gives
				// busy with COLOR_KEY_OOF.
				isSettedStatus = true;
				String value = nodo.getTextContent();
				if ("busy".equalsIgnoreCase(value)) {
					availability = Events.AVAILABILITY_BUSY;
					colorAvailability = COLOR_KEY_BUSY;
				} else if ("Tentative".equalsIgnoreCase(value)) {
					availability = Events.AVAILABILITY_TENTATIVE;
					availability = Events.AVAILABILITY_BUSY;
					colorAvailability = COLOR_KEY_TENTATIVE;
				} else if ("Free".equalsIgnoreCase(value)) {
					availability = Events.AVAILABILITY_FREE;
					colorAvailability = COLOR_KEY_FREE;
				} else {
					availability = Events.AVAILABILITY_BUSY;
					colorAvailability = COLOR_KEY_OOF;
				}
			} else if (XML_REMINDER_MINUTES_BEFORE_START.equals(nodo.getNodeName())) {
				try {
					// Non-numeric text is logged and leaves the minutes at 0.
					reminderMinutesBeforeStart = Integer.parseInt(item.getChildNodes().item(i).getTextContent());
				} catch (Exception ex) {
					Log.e(TAG, "CalendarItem", ex);
				}
			} else if (XML_TIMEZONE.equals(nodo.getNodeName())) {
				try {
					// The zone's Id attribute goes through TimeZoneConverter. Any exception,
					// including a missing attribute, leaves timeZone null, and the check after the
					// loop then replaces a null zone with GMT.
					String value = nodo.getAttributes().getNamedItem("Id").getTextContent();
					timeZone = TimeZoneConverter.getInstance().getJavaCode(value);
				} catch (Exception e) {
					timeZone = null;
				}
			} else if (XML_LOCATION.equals(nodo.getNodeName())) {
				location = item.getChildNodes().item(i).getTextContent();
			} else if (XML_BODY.equals(nodo.getNodeName())) {
				// Html.fromHtml turns the HTML body into plain text. The regex then drops each
				// "<!-- … -->" run separately, being non-greedy, but only when it sits on one
				// line, because "." does not match line breaks.
				body = Html.fromHtml(item.getChildNodes().item(i).getTextContent()).toString().replaceAll("\\<!--.*?\\-->", "");

			} else if (XML_MY_RESPONSE_TYPE.equals(nodo.getNodeName())) {
				myResponseType = item.getChildNodes().item(i).getTextContent();
			} else if (XML_ORGANIZER.equals(nodo.getNodeName())) {
				// The organizer is flagged as such and typed as required; MailBox.toContentValue
				// then writes it as organizer with accepted status.
				organizer = new MailBox(nodo, true, Attendees.TYPE_REQUIRED);
			} else if (XML_REQUIRED_ATTENDEES.equals(nodo.getNodeName())) {
				int sizeAttendees = nodo.getChildNodes().getLength();
				for (int j = 0; j < sizeAttendees; j++) {
					attendees.add(new MailBox(nodo.getChildNodes().item(j), false, Attendees.TYPE_REQUIRED));
				}
			} else if (XML_OPTIONAL_ATTENDEES.equals(nodo.getNodeName())) {
				int sizeAttendees = nodo.getChildNodes().getLength();
				for (int j = 0; j < sizeAttendees; j++) {
					optAttendees.add(new MailBox(nodo.getChildNodes().item(j), false, Attendees.TYPE_OPTIONAL));
				}
			}
		}
		// After this line timeZone is never null, so toContentValue can call getID on it.
		if (timeZone == null) {
			timeZone = TimeZone.getTimeZone("GMT");
		}
		sdfmad.setTimeZone(timeZone);
		// Start and end are read as GMT instants. For an all-day event each instant is formatted
		// as wall-clock time in the event zone and read back as GMT. For example, "22:00:00" GMT
		// in a +02:00 zone formats as "00:00:00" of the next day and becomes that midnight in GMT,
		// the UTC-midnight form the provider uses for all-day events. The zone is then set to GMT
		// to match.
		try {
			Date startDate = sdfgmt.parse(start);
			Date nd = sdfgmt.parse(end);
			this.startTime = startDate.getTime();
			this.endTime = nd.getTime();
			if (isAllDayEvent) {
				this.startTime = sdfgmt.parse(sdfmad.format(startDate)).getTime();
				this.endTime = sdfgmt.parse(sdfmad.format(nd)).getTime();
				timeZone = TimeZone.getTimeZone("GMT");
			}
		} catch (ParseException e) {
			Log.e(TAG, "new calemdaritem", e);
		}
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		sw.append(":ItemID:");
		sw.append(this.itemID);
		sw.append(":ChanegKey:");
		sw.append(this.changeKEY);
		sw.append(":subject:");
		sw.append(getSubject());
		sw.append(":start:");
		sw.append(String.valueOf(getStart()));
		sw.append(":end:");
		sw.append(String.valueOf(getEnd()));
		sw.append(":location:");
		sw.append(getLocation());
		sw.append(":myResponseType:");
		sw.append(String.valueOf(getDecodedMyResponseType()));
		sw.append(":description:");
		sw.append(getBody());
		sw.append(":isallday:");
		sw.append(String.valueOf(isAllDayEvent));
		sw.append(":availability:");
		sw.append(String.valueOf(availability));
		sw.append(":attendee:");
		for (MailBox mb : attendees) {
			sw.append(mb.getName());
			sw.append(",");
		}
		for (MailBox mb : optAttendees) {
			sw.append(mb.getName());
			sw.append(",");
		}
		return sw.toString();
	}

	public boolean isOrganizer() {
		return isOrganizer;
	}

	/**
	 * Decodes once and caches the result. "Organizer" and "Accept" both give accepted. "Unknown"
	 * and any unrecognized text give ATTENDEE_STATUS_NONE.
	 */
	private int getDecodedMyResponseType() {
		if (this.decodedMyResponseType == -1) {
			if ("Unknown".equalsIgnoreCase(myResponseType)) {
				decodedMyResponseType = Attendees.ATTENDEE_STATUS_NONE;
			} else if ("Unknown".equalsIgnoreCase(myResponseType)) {
				decodedMyResponseType = Attendees.ATTENDEE_STATUS_NONE;
			} else if ("Organizer".equalsIgnoreCase(myResponseType)) {
				decodedMyResponseType = Attendees.ATTENDEE_STATUS_ACCEPTED;
			} else if ("Tentative".equalsIgnoreCase(myResponseType)) {
				decodedMyResponseType = Attendees.ATTENDEE_STATUS_TENTATIVE;
			} else if ("Accept".equalsIgnoreCase(myResponseType)) {
				decodedMyResponseType = Attendees.ATTENDEE_STATUS_ACCEPTED;
			} else if ("Decline".equalsIgnoreCase(myResponseType)) {
				decodedMyResponseType = Attendees.ATTENDEE_STATUS_DECLINED;
			} else {
				decodedMyResponseType = Attendees.ATTENDEE_STATUS_NONE;
			}
		}
		return this.decodedMyResponseType;
	}

	/**
	 * Leaves out the response, body and attendees, so the light hash changes only when the ID,
	 * change key, subject, times, location, all-day flag or availability change.
	 */
	public String toStringLight() {
		StringWriter sw = new StringWriter();
		sw.append(":ItemID:");
		sw.append(this.itemID);
		sw.append(":ChanegKey:");
		sw.append(this.changeKEY);
		sw.append(":subject:");
		sw.append(getSubject());
		sw.append(":start:");
		sw.append(String.valueOf(getStart()));
		sw.append(":end:");
		sw.append(String.valueOf(getEnd()));
		sw.append(":location:");
		sw.append(getLocation());
		sw.append(":isallday:");
		sw.append(String.valueOf(isAllDayEvent));
		sw.append(":availability:");
		sw.append(String.valueOf(availability));
		return sw.toString();
	}

	/**
	 * Builds the Events row for the calendar given by mIdGoogleCalendar. getSubject and
	 * getLocation return empty text for null, so title and location are always written.
	 */
	public ContentValues toContentValue(String mIdGoogleCalendar, String ownerCalendar) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, mIdGoogleCalendar);
		if (getSubject() != null)
			values.put(Events.TITLE, getSubject());
		if (getLocation() != null)
			values.put(Events.EVENT_LOCATION, getLocation());
		values.put(Events.ALL_DAY, isAllDayEvent ? 1 : 0);
		values.put(Events.EVENT_TIMEZONE, this.timeZone.getID());
		values.put(Events.DTSTART, getStart());
		values.put(Events.DTEND, getEnd());
		if (isSettedStatus) {
			values.put(Events.AVAILABILITY, availability);
			values.put(Events.EVENT_COLOR_KEY, colorAvailability);
		}
		if (isSettedReminder) {
			if (!reminderIsSet) {
				values.put(Events.HAS_ALARM, false);
			} else {
				values.put(Events.HAS_ALARM, true);
			}
		}
		// The description is written only when it is non-empty, so an empty body leaves any
		// existing provider description untouched.
		if (getBody() != null && !getBody().isEmpty())
			values.put(Events.DESCRIPTION, getBody());
		if (attendees.size() > 0 || optAttendees.size() > 0 || organizer != null) {
			values.put(Events.HAS_ATTENDEE_DATA, true);
		} else {
			values.put(Events.HAS_ATTENDEE_DATA, false);
		}

		// Always true, since the item's IDs and hashes are stored as separate ExtendedProperties
		// rows through the getContentValue* methods.
		values.put(Events.HAS_EXTENDED_PROPERTIES, true);
		if (organizer != null)
			values.put(Events.ORGANIZER, organizer.email);

		// When the response is "Organizer", ownerCalendar replaces any organizer email put above.
		// "Decline" cancels the event, and "Unknown" or any other text marks it tentative.
		if ("Organizer".equalsIgnoreCase(myResponseType)) {
			values.put(Events.ORGANIZER, ownerCalendar);
			values.put(Events.STATUS, Events.STATUS_CONFIRMED);
		} else if ("Tentative".equalsIgnoreCase(myResponseType)) {
			values.put(Events.STATUS, Events.STATUS_TENTATIVE);
		} else if ("Accept".equalsIgnoreCase(myResponseType)) {
			values.put(Events.STATUS, Events.STATUS_CONFIRMED);
		} else if ("Decline".equalsIgnoreCase(myResponseType)) {
			values.put(Events.STATUS, Events.STATUS_CANCELED);
		} else {
			values.put(Events.STATUS, Events.STATUS_TENTATIVE);
		}
		values.put(Events.ACCESS_LEVEL, Events.ACCESS_PUBLIC);
		return values;

	}

	public String getMyResponseType() {
		return myResponseType;
	}

	/**
	 * MD5 of the UTF-8 toString text, as 32 lower-case hex digits. OR-ing 0x100 forces three hex
	 * digits, and substring(1, 3) keeps the last two. For example, byte 0x0A gives "10a", which
	 * becomes "0a", and byte -1 gives 0xFF | 0x100, "1ff", which becomes "ff".
	 */
	public String toHash() throws IOException, GeneralSecurityException {
		byte[] bytesOfMessage = toString().getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		StringWriter sb = new StringWriter();
		for (byte aThedigest : thedigest) {
			sb.append(Integer.toHexString((aThedigest & 0xFF) | 0x100).substring(1, 3));
		}
		return sb.toString();
	}

	/**
	 * Same digest and hex encoding as toHash, but over toStringLight.
	 */
	public String toHashLight() throws IOException, GeneralSecurityException {
		byte[] bytesOfMessage = toStringLight().getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		StringWriter sb = new StringWriter();
		for (byte aThedigest : thedigest) {
			sb.append(Integer.toHexString((aThedigest & 0xFF) | 0x100).substring(1, 3));
		}
		return sb.toString();
	}

	public MailBox getOrganizer() {
		return this.organizer;
	}

	public String getChangeKey() {
		return changeKEY;
	}

	public long getLastModifiedTime() {
		return this.lastModifiedTime;
	}

	public String getItemId() {
		return itemID;
	}

	/**
	 * Each of these rows links one named value to the provider event idEvent.
	 */
	public ContentValues getContentValueChangeKey(long idEvent) {
		ContentValues cv = new ContentValues();
		cv.put(ExtendedProperties.EVENT_ID, idEvent);
		cv.put(ExtendedProperties.NAME, CalendarItem.CHANGE_KEY);
		cv.put(ExtendedProperties.VALUE, this.changeKEY);
		return cv;
	}

	public ContentValues getContentValueItemID(long idEvent) {
		ContentValues cv = new ContentValues();
		cv.put(ExtendedProperties.EVENT_ID, idEvent);
		cv.put(ExtendedProperties.NAME, CalendarItem.ITEM_ID);
		cv.put(ExtendedProperties.VALUE, this.itemID);
		return cv;
	}

	/**
	 * The time is stored as its long millisecond value.
	 */
	public ContentValues getContentValueLastModifiedTime(Integer idInsert) {
		ContentValues cv = new ContentValues();
		cv.put(ExtendedProperties.EVENT_ID, idInsert);
		cv.put(ExtendedProperties.NAME, CalendarItem.LAST_MODIFIED_TIME);
		cv.put(ExtendedProperties.VALUE, this.lastModifiedTime);
		return cv;
	}

	/**
	 * False when no ReminderIsSet element was read, as well as when it said false.
	 */
	public boolean hasReminders() {
		return this.reminderIsSet;
	}

	public int getMinutesBeforeStart() {
		return this.reminderMinutesBeforeStart;
	}

	public ArrayList<MailBox> getOptAttendees() {
		return this.optAttendees;
	}

	public ContentValues getContentValueHash(long idEvent) throws IOException, GeneralSecurityException {
		ContentValues cv = new ContentValues();
		cv.put(ExtendedProperties.EVENT_ID, idEvent);
		cv.put(ExtendedProperties.NAME, CalendarItem.HASH_STRING);
		cv.put(ExtendedProperties.VALUE, this.toHash());
		return cv;
	}

	public ContentValues getContentValueHashLight(long idEvent) throws IOException, GeneralSecurityException {
		ContentValues cv = new ContentValues();
		cv.put(ExtendedProperties.EVENT_ID, idEvent);
		cv.put(ExtendedProperties.NAME, CalendarItem.HASH_LIGHT_STRING);
		cv.put(ExtendedProperties.VALUE, this.toHashLight());
		return cv;
	}

	/**
	 * Builds an attendee from name and email only, so its type and response status keep their
	 * default value 0 and it is not flagged as organizer.
	 */
	public void addAttendee(String name, String email) {
		this.attendees.add(new MailBox(name, email));
	}

	public void addOptionalAttendee(String name, String email) {
		this.optAttendees.add(new MailBox(name, email));
	}

	/**
	 * These getters return empty text instead of null, which keeps the text forms and hashes free
	 * of "null" for these fields.
	 */
	public String getSubject() {
		return subject != null ? subject : "";
	}

	public String getBody() {
		return body != null ? body : "";
	}

	public String getLocation() {
		return location != null ? location : "";
	}

	public long getStart() {
		return this.startTime;
	}

	public long getEnd() {
		return this.endTime;
	}

	public ArrayList<MailBox> getAttendees() {
		return this.attendees;
	}

	public void setItemID(String value) {
		this.itemID = value;
	}

	public void setChangeKey(String value) {
		this.changeKEY = value;
	}

	public long getIdGoogle() {
		return this.idGoogle;
	}

	public boolean isAllDayEvent() {
		return this.isAllDayEvent;
	}

	/**
	 * Maps the color key back to availability text; -1 or any unknown key reports "Free".
	 */
	public String getDecodedAvailability() {
		String decodedStatus;

		decodedStatus = colorAvailability == COLOR_KEY_OOF ? "OOF" : colorAvailability == COLOR_KEY_BUSY ? "Busy" : colorAvailability == COLOR_KEY_TENTATIVE ? "Tentative"
				: colorAvailability == COLOR_KEY_FREE ? "Free" : "Free";

		return decodedStatus;
	}

	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	/**
	 * Joins item ID and change key with no separator; a null part is appended as "null".
	 */
	public String getOutlookKey() {
		StringWriter sw = new StringWriter();
		sw.append(itemID);
		sw.append(changeKEY);
		return sw.toString();
	}

	/**
	 * Rappresentazione di una casella di posta elettronica
	 */
	public class MailBox {
		/**
		 * Tags expected inside one organizer or attendee element: a Mailbox holding Name and
		 * EmailAddress, and a sibling ResponseType.
		 */
		private static final String MAILBOX = "t:Mailbox";
		private static final String NAME = "t:Name";
		private static final String EMAIL_ADDRESS = "t:EmailAddress";
		private static final String RESPONSE_TYPE = "t:ResponseType";
		private String name;
		private String email;
		private int type;
		/**
		 * True only for the organizer built in the node constructor; toContentValue uses it to
		 * choose the relationship and status.
		 */
		private boolean organizer = false;
		private int responseStatus;

		public MailBox(String name, String email) {
			this.setName(name);
			this.setEmail(email);
		}

		/**
		 * Reads the name and email from the Mailbox child and maps the ResponseType text the same
		 * way getDecodedMyResponseType does. Elements that are absent leave name and email null
		 * and responseStatus 0.
		 */
		public MailBox(Node attendee, boolean organizer, int type) {
			int size, nodoSize;
			Node nodoMB;
			this.organizer = organizer;
			this.type = type;
			size = attendee.getChildNodes().getLength();
			for (int i = 0; i < size; i++) {
				nodoMB = attendee.getChildNodes().item(i);
				if (MAILBOX.equals(nodoMB.getNodeName())) {
					nodoSize = nodoMB.getChildNodes().getLength();
					Node nodo;
					for (int j = 0; j < nodoSize; j++) {
						nodo = nodoMB.getChildNodes().item(j);
						if (NAME.equals(nodo.getNodeName())) {
							this.setName(nodo.getTextContent());
						} else if (EMAIL_ADDRESS.equals(nodo.getNodeName())) {
							this.setEmail(nodo.getTextContent());
						}
					}
				} else if (RESPONSE_TYPE.equals(nodoMB.getNodeName())) {
					String response = nodoMB.getTextContent();
					if ("Unknown".equalsIgnoreCase(response)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_NONE;
					} else if ("Unknown".equalsIgnoreCase(response)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_NONE;
					} else if ("Organizer".equalsIgnoreCase(response)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
					} else if ("Tentative".equalsIgnoreCase(response)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_TENTATIVE;
					} else if ("Accept".equalsIgnoreCase(response)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
					} else if ("Decline".equalsIgnoreCase(response)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_DECLINED;
					} else {
						this.responseStatus = Attendees.ATTENDEE_STATUS_NONE;
					}
				}
			}
		}

		/**
		 * Builds an Attendees row for event key. The organizer is always written as accepted. For
		 * any other entry whose email matches myEmail, ignoring case, myResponse replaces the
		 * status read from XML. That status is also stored in responseStatus, so later calls see
		 * it.
		 */
		public ContentValues toContentValue(Integer key, String myEmail, String myResponse) {
			ContentValues values = new ContentValues();
			values.put(Attendees.EVENT_ID, key);
			if (this.getName() != null)
				values.put(Attendees.ATTENDEE_NAME, this.getName());
			if (this.getEmail() != null)
				values.put(Attendees.ATTENDEE_EMAIL, this.getEmail());
			values.put(Attendees.ATTENDEE_TYPE, this.type);
			if (this.organizer) {
				values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
				values.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
			} else {
				values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
				if (myEmail.equalsIgnoreCase(this.getEmail())) {
					if ("Unknown".equalsIgnoreCase(myResponse)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_NONE;
					} else if ("Unknown".equalsIgnoreCase(myResponse)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_NONE;
					} else if ("Organizer".equalsIgnoreCase(myResponse)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
					} else if ("Tentative".equalsIgnoreCase(myResponse)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_TENTATIVE;
					} else if ("Accept".equalsIgnoreCase(myResponse)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
					} else if ("Decline".equalsIgnoreCase(myResponse)) {
						this.responseStatus = Attendees.ATTENDEE_STATUS_DECLINED;
					} else {
						this.responseStatus = Attendees.ATTENDEE_STATUS_NONE;
					}
				}
				values.put(Attendees.ATTENDEE_STATUS, responseStatus);
			}
			return values;

		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getEmail() {
			return email;
		}

		/**
		 * The email is stored in lower case, and null leaves the previous value in place.
		 */
		public void setEmail(String email) {
			if (email != null) {
				this.email = email.toLowerCase();
			}
		}

	}
}
