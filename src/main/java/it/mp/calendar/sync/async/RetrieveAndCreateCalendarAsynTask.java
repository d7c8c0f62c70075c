/*
 * Checks Exchange account settings on a background thread and then creates a local Android
 * calendar under this app's sync account type. doInBackground takes one of two paths based on the
 * constructor flag. One path checks a fixed /ews/exchange.asmx address directly. The other sends a
 * SOAP GetDomainSettings request and, when it fails, may fall back and then look up the mailbox
 * address. Both paths write their outcome to the "DEFAULT_PREFERENCE" store (EWS_ADDRESS,
 * EWS_VERSION, STATUS_ACCOUNT_SETTINGS, ERROR_ACCOUNT_SETTINGS), and onPostExecute reads the error
 * text back from there. The ewsVersion field is set as a side effect of execute() or of the
 * fallback, and is read later by the resolve-name step.
 */
package it.mp.calendar.sync.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.TextView;

import it.mp.calendar.sync.AccountSettingsActivity;
import it.mp.calendar.sync.R;
import it.mp.calendar.sync.util.ObscuredSharedPreferences;
import it.mp.calendar.sync.util.WriteDumpFile;
import it.mp.calendar.sync.webservice.OutlookCalendarAutoDiscover;
import it.mp.calendar.sync.webservice.OutlookCalendarResolveName;
import it.mp.calendar.sync.webservice.OutlookCalendarWithoutDiscover;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Arguments are the server name (a host, optionally with :port), the user and the password, plus
 * an optional fourth email. The Integer result is one of the three status codes below.
 */
public class RetrieveAndCreateCalendarAsynTask extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "RetrAndCrtCalAsynT";
    /**
     * The result codes map as follows in onPostExecute: 0 finishes the activity, 2 asks the user
     * for an email, and any other value shows the stored error text. Code 2 is also sent as the
     * message what to the settings handler.
     */
    private int STATUS_OK = 0;
    private int STATUS_KO = 1;
    private int STATUS_KO_CREATE_CALENDAR = 2;
    private ProgressDialog mDialog;
    private Context mContext;
    /**
     * The endpoint that execute() posts to. Each invoke method sets it before any SOAP call, and
     * the Autodiscover fallback receives it as its URL.
     */
    private String mUrl;
    private Activity mActivity;
    /**
     * Holds user:password exactly as typed, domain prefix included. execute() Base64-encodes it
     * into the Basic Authorization header.
     */
    private String mBasicRealm;
    /**
     * Set from the reply header by execute() or from the fallback result. It stays null if neither
     * sets it, and is then stored and passed on as null.
     */
    private String ewsVersion;
    private boolean mAutoDiscover;


    /**
     * The dialog is built here, on the calling thread, because onPreExecute only configures and
     * shows it. act serves both as the Context and as the Activity that onPostExecute finishes or
     * updates.
     */
    public RetrieveAndCreateCalendarAsynTask(Activity act, boolean autoDiscover) {
        mDialog = new ProgressDialog(act);
        mContext = act;
        mActivity = act;

        mAutoDiscover = autoDiscover;

    }

    @Override
    protected void onPreExecute() {
        // The dialog is not cancelable, so it stays up for the whole network phase until
        // onPostExecute dismisses it.
        mDialog.setMessage(mContext.getResources().getString(R.string.loading));
        mDialog.setCancelable(false);
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    @Override
    protected Integer doInBackground(String... args) {

        // args[3] is used only when exactly four arguments are passed. With three arguments, email
        // is null, and the Autodiscover path then asks the server for the address. Passing fewer
        // than three throws ArrayIndexOutOfBoundsException.
        if (mAutoDiscover) {
            return invokeAutoDiscover(args[0], args[1], args[2], args.length == 4 ? args[3] : null);
        } else {
            return invokeWithoutDiscover(args[0], args[1], args[2], args.length == 4 ? args[3] : null);
        }

    }

    /**
     * Skips discovery and assumes the EWS endpoint sits at a fixed path on the given host, with
     * the hard-coded version below. After a successful check it creates the calendar for the email
     * argument, and returns STATUS_OK whatever createGoogleCalendar returns.
     */
    private Integer invokeWithoutDiscover(String serverName, String user, String password, String email) {
        int iStatus = STATUS_KO;
        boolean status = false;

        mUrl = "https://" + serverName + "/ews/exchange.asmx";
        // Drops a domain prefix up to its first separator, so "dom\name" or "dom/name" becomes
        // "name". The backslash is tested first, so "a\b/c" becomes "b/c".
        if (user.contains("\\")) {
            user = user.substring(user.indexOf("\\") + 1);
        } else if (user.contains("/")) {
            user = user.substring(user.indexOf("/") + 1);
        }

        String serverVersion = "Exchange2010_SP2";

        OutlookCalendarWithoutDiscover oce = new OutlookCalendarWithoutDiscover(mUrl, user, password, serverVersion);
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(
                "DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);
        Editor editor = prefs.edit();

        // The editor is applied in finally, so STATUS_ACCOUNT_SETTINGS records the final status,
        // and values already put, such as EWS_ADDRESS, are saved even when a caught exception cut
        // the step short.
        try {
            status = oce.execute();
            if (status) {
                editor.putString("EWS_ADDRESS", mUrl);
                editor.putString("EWS_VERSION", serverVersion);
                // createGoogleCalendar writes CALENDAR_NAME and the new calendar id through this
                // same editor. The apply in finally saves them.
                status = createGoogleCalendar(prefs, editor, status, email);
                iStatus = STATUS_OK;
            }
        } catch (HttpResponseException e) {
            // A 401 maps to the localized access-denied text. Any other code is stored as, for
            // example, "http_error:500".
            if (e.getStatusCode() == 401) {
                editor.putString("ERROR_ACCOUNT_SETTINGS", mContext.getResources().getString(R.string.access_denied));
            } else {
                editor.putString("ERROR_ACCOUNT_SETTINGS", "http_error:" + e.getStatusCode());
            }

        } catch (IOException e) {
            editor.putString("ERROR_ACCOUNT_SETTINGS", e.getMessage());
        } finally {
            editor.putBoolean("STATUS_ACCOUNT_SETTINGS", status);
            editor.apply();
        }
        return iStatus;

    }

    /**
     * Calls GetDomainSettings over SOAP with Basic auth. When the error message contains "401" it
     * falls back to OutlookCalendarAutoDiscover over NTLM, and the address that it finds counts as
     * a success. The calendar step below runs only when status is true.
     */
    private Integer invokeAutoDiscover(String serverName, String user, String password, String email) {

        boolean status = false;
        // The domain asked about is the server's name, without a port.
        String domain = serverName.replaceFirst(":.*", "");
        String ewsAdress = null;
        // The request body asks about the port-less domain, while the URL and headers keep
        // serverName with its port.
        SoapObject body = createBody(domain);

        // The To header and the transport URL must both be the Autodiscover service address. mUrl
        // is set here because execute() reads it.
        Element[] headers = createHeaders("https://" + serverName + "/autodiscover/autodiscover.svc");
        mUrl = "https://" + serverName + "/autodiscover/autodiscover.svc";
        mBasicRealm = user + ":" + password;
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(
                "DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);
        Editor editor = prefs.edit();

        try {
            // Clears any earlier error, so a success leaves an empty message.
            editor.putString("ERROR_ACCOUNT_SETTINGS", "");
            SoapObject resp = this.execute("http://schemas.microsoft.com/exchange/2010/Autodiscover/Autodiscover/GetDomainSettings", headers, body);

            // Property 0 of the response is the error code. Only "NoError", in any letter case,
            // counts as success.
            if ("noerror".equalsIgnoreCase(((SoapPrimitive) resp.getProperty(0)).getValue().toString())) {
                // Follows a fixed path through the response (property 2, then 0, 3, 0, 1) and
                // takes that value as the EWS address. A response with a different shape throws
                // here, and the catch below handles it like any other failure.
                SoapPrimitive soapResponse = (SoapPrimitive) ((SoapObject) ((SoapObject) ((SoapObject) ((SoapObject) resp.getProperty(2)).getProperty(0)).getProperty(3)).getProperty(0)).getProperty(1);
                ewsAdress = soapResponse.getValue().toString();
                editor.putString("EWS_ADDRESS", ewsAdress);
                // ewsVersion holds what execute() read from the reply header, or null if the reply
                // had only one header element.
                editor.putString("EWS_VERSION", ewsVersion);
                status = true;
            } else {
                editor.putString("ERROR_ACCOUNT_SETTINGS", resp.toString());
                status = false;
            }
        } catch (Exception e) {
            Log.e("RetrieveEWSUrl", "InvokeError", e);
            // String.valueOf turns a null message into "null", so contains() cannot throw. Any
            // message that mentions 401 starts the fallback.
            if (String.valueOf(e.getMessage()).contains("401")) {

                // This access-denied text stays stored even when the fallback succeeds. Only
                // STATUS_ACCOUNT_SETTINGS marks success in that case.
                editor.putString("ERROR_ACCOUNT_SETTINGS", mContext.getResources().getString(R.string.access_denied));
                try {

                    // The fallback gets the bare user name. The stripped value also flows on to
                    // retrieveAndCreateGoogleCalendar below.
                    if (user.contains("\\")) {
                        user = user.substring(user.indexOf("\\") + 1);
                    } else if (user.contains("/")) {
                        user = user.substring(user.indexOf("/") + 1);
                    }
                    OutlookCalendarAutoDiscover ocad = new OutlookCalendarAutoDiscover(mUrl, user, password);
                    // The result is indexed by the constants of OutlookCalendarAutoDiscover, and
                    // null means no address was found. On success it also sets ewsVersion, which
                    // the resolve-name step reads.
                    String result[] = ocad.execute(domain);
                    if (result != null) {
                        ewsAdress = result[OutlookCalendarAutoDiscover.EWS_ADDRESS];
                        ewsVersion = result[OutlookCalendarAutoDiscover.EWS_VERSION];
                        editor.putString("EWS_ADDRESS", result[OutlookCalendarAutoDiscover.EWS_ADDRESS]);
                        editor.putString("EWS_VERSION", result[OutlookCalendarAutoDiscover.EWS_VERSION]);
                    } else {
                        editor.putString("ERROR_ACCOUNT_SETTINGS", mContext.getResources().getString(R.string.access_denied));

                    }
                    status = result != null;
                } catch (Exception e1) {
                    status = false;
                    editor.putString("ERROR_ACCOUNT_SETTINGS", mContext.getResources().getString(R.string.access_denied));
                }
            } else {
                editor.putString("ERROR_ACCOUNT_SETTINGS", e.getMessage());
                status = false;
            }
        } finally {
            // This apply stores the discovery outcome. The finally after the calendar step
            // overwrites STATUS_ACCOUNT_SETTINGS with the calendar outcome.
            editor.putBoolean("STATUS_ACCOUNT_SETTINGS", status);
            editor.apply();
        }

        int iStatus;
        try {
            // When an email is given, name resolution is skipped. Otherwise the mailbox address is
            // requested from the EWS address just found. A calendar failure returns 2 rather than
            // 1, so the UI asks for an email instead of showing a discovery error.
            if (status) {
                if (email != null) {
                    status = createGoogleCalendar(prefs, editor, true, email);
                } else {
                    status = retrieveAndCreateGoogleCalendar(user, password, prefs, editor, ewsAdress);
                }
                if (status)
                    iStatus = STATUS_OK;
                else
                    iStatus = STATUS_KO_CREATE_CALENDAR;

            } else {
                iStatus = STATUS_KO;
            }
        } catch (Exception ex) {
            Log.e("RetrieveEWSUrl", "createCalendar", ex);
            status = false;
            iStatus = STATUS_KO_CREATE_CALENDAR;
        } finally {
            editor.putBoolean("STATUS_ACCOUNT_SETTINGS", status);
            editor.apply();
        }

        return iStatus;
    }

    /**
     * Asks the discovered EWS endpoint for the account's address, using the version found during
     * discovery, and uses that address as the calendar's account name. A null answer is stored as
     * access denied and returns false. IOException propagates to the caller's catch.
     */
    private boolean retrieveAndCreateGoogleCalendar(String user, String password, SharedPreferences prefs,
                                                    Editor editor, String ewsAdress) throws IOException {
        boolean status;

        if (user.contains("\\")) {
            user = user.substring(user.indexOf("\\") + 1);
        } else if (user.contains("/")) {
            user = user.substring(user.indexOf("/") + 1);
        }

        OutlookCalendarResolveName ocrn = new OutlookCalendarResolveName(ewsAdress, user, password, ewsVersion);
        String address = ocrn.execute();
        if (address == null) {
            editor.putString("ERROR_ACCOUNT_SETTINGS", mContext.getString(R.string.access_denied));
            status = false;
        } else {

            status = createGoogleCalendar(prefs, editor, true, address);
        }
        return status;
    }

    /**
     * Makes sure one calendar exists for address under the app's account type. When the stored
     * CALENDAR_NAME matches address and the provider already has the calendar, nothing is touched
     * and the incoming status is returned unchanged. Otherwise the calendar and colors are rebuilt
     * and the method returns true.
     */
    private boolean createGoogleCalendar(SharedPreferences prefs, Editor editor, boolean status, String address) {
        ContentResolver cr = mContext.getContentResolver();
        boolean isCalendarPresent = false;
        // The query goes through the sync-adapter URI and only counts rows. A null cursor leaves
        // isCalendarPresent false, which forces a rebuild.
        Cursor result = cr.query(asSyncAdapter(Calendars.CONTENT_URI, address, "it.mp.calendar.sync.datasync"), null,
                "account_name = ? ", new String[]{address}, null);
        if (result != null) {
            if (result.getCount() > 0)
                isCalendarPresent = true;
            else
                isCalendarPresent = false;
            if (!result.isClosed()) {
                result.close();
            }
        }

        // A rebuild happens either when a different address was stored before or when the same
        // address is stored but its calendar row is gone.
        if (!prefs.getString("CALENDAR_NAME", "").equals(address) || !isCalendarPresent) {
            //Create Calendar on Google
            Uri uri;
            // remove the existing calendar and colors of this account
            cr.delete(asSyncAdapter(Calendars.CONTENT_URI, address, "it.mp.calendar.sync.datasync"),
                    "account_name = ? ", new String[]{address});
            // Deleting this account's colors first means the five inserts below start from no
            // color rows for it.
            cr.delete(asSyncAdapter(Colors.CONTENT_URI, address, "it.mp.calendar.sync.datasync"),
                    "account_name = ? ", new String[]{address});
            status = true;
            // Window runs from today 00:00:00.000 to the same day next month at 23:59:59. Only
            // events carrying the sync marker in their description are removed, in any calendar.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long startDate = cal.getTimeInMillis();
            // add() keeps the day of month and clamps it at the month end. For example, Jan 31
            // becomes Feb 28 or 29, and the hours are then set to 23:59:59.
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);
            long endDate = cal.getTimeInMillis();

            // DTSTART is in epoch milliseconds, the same unit as getTimeInMillis. Marked events
            // before today or after the window end are kept.
            String selection = Events.DTSTART + " >= ? AND " + Events.DTSTART + "<= ? " +
                    "and description LIKE '%EVENTS BY OUTLOOK SYNC:%'";
            String[] selectionArgs = new String[]{Long.toString(startDate), Long.toString(endDate)};
            // clean all outlook events
            cr.delete(Events.CONTENT_URI, selection, selectionArgs);

            ContentValues values = new ContentValues();
            // The account name, calendar name, display name and owner are all set to address. That
            // is why the account_name selections above match this row.
            values.put(Calendars.ACCOUNT_NAME, address);
            values.put(Calendars.ACCOUNT_TYPE, "it.mp.calendar.sync.datasync");
            values.put(Calendars.NAME, address);
            values.put(Calendars.CALENDAR_DISPLAY_NAME, address);
            values.put(Calendars.CALENDAR_COLOR, Color.parseColor("#C9A421"));
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_ROOT);
            values.put(Calendars.OWNER_ACCOUNT, address);
            values.put(Calendars.SYNC_EVENTS, true);
            values.put(Calendars.ALLOWED_REMINDERS, "4,1,0,2,3");
            values.put(Calendars.ALLOWED_AVAILABILITY, Events.AVAILABILITY_BUSY
                    + "," + Events.AVAILABILITY_FREE + "," + Events.AVAILABILITY_TENTATIVE);
            values.put(Calendars.ALLOWED_ATTENDEE_TYPES, "2,1,3");
            values.put(Calendars.VISIBLE, true);
            values.put(Calendars.CAN_ORGANIZER_RESPOND, false);
            values.put(Calendars.CAN_MODIFY_TIME_ZONE, false);

            uri = asSyncAdapter(Calendars.CONTENT_URI, address, "it.mp.calendar.sync.datasync");
            Uri created = cr.insert(uri, values);
            // The calendar id is parsed from the last path segment of the returned URI and saved
            // as ID_GOOGLE_CALENDAR_NEW.
            long id = Long.parseLong(created.getLastPathSegment());

            editor.putLong("ID_GOOGLE_CALENDAR_NEW", id);
            editor.putString("CALENDAR_NAME", address);

            // add colors
            ContentValues cv = new ContentValues();
            // cv is reused across all five inserts. ACCOUNT_NAME and ACCOUNT_TYPE are put once and
            // carry over, and only the fields that change are put again.
            cv.put(Colors.ACCOUNT_NAME, address);
            cv.put(Colors.ACCOUNT_TYPE, "it.mp.calendar.sync.datasync");
            cv.put(Colors.COLOR, Color.parseColor("#F7960F"));
            cv.put(Colors.COLOR_KEY, 0);
            cv.put(Colors.COLOR_TYPE, Colors.TYPE_CALENDAR);
            cr.insert(asSyncAdapter(Colors.CONTENT_URI, address, "it.mp.calendar.sync.datasync"), cv);

            cv.put(Colors.COLOR, Color.parseColor("#F7960F"));
            cv.put(Colors.COLOR_KEY, 0);
            // From here on COLOR_TYPE stays TYPE_EVENT, so keys 1, 2 and 3 are also event colors.
            // The single calendar color is key 0 above.
            cv.put(Colors.COLOR_TYPE, Colors.TYPE_EVENT);
            cr.insert(asSyncAdapter(Colors.CONTENT_URI, address, "it.mp.calendar.sync.datasync"), cv);

            cv.put(Colors.COLOR, Color.parseColor("#FFD416"));
            cv.put(Colors.COLOR_KEY, 1);
            cr.insert(asSyncAdapter(Colors.CONTENT_URI, address, "it.mp.calendar.sync.datasync"), cv);

            cv.put(Colors.COLOR, Color.WHITE);
            cv.put(Colors.COLOR_KEY, 2);
            cr.insert(asSyncAdapter(Colors.CONTENT_URI, address, "it.mp.calendar.sync.datasync"), cv);

            cv.put(Colors.COLOR, Color.BLACK);
            cv.put(Colors.COLOR_KEY, 3);
            cr.insert(asSyncAdapter(Colors.CONTENT_URI, address, "it.mp.calendar.sync.datasync"), cv);

        }
        return status;
    }

    /**
     * Adds the sync-adapter flag plus the account name and type as query parameters. The
     * ContactsContract constants share their string values with the calendar provider's parameter
     * names.
     */
    private Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType).build();
    }

    /**
     * Despite its name, serverName receives the full Autodiscover URL, which becomes the text of
     * the To header.
     */
    private Element[] createHeaders(String serverName) {

        Element webServiceHeader;
        /*
		 * Create an array of SOAP headers for the AutodiscoverService.
		 *
		 * The headers needed are: a. RequestedServerVersion b. Action c. To.
		 */
        Element[] mHeaders = new Element[3];
        // First, "soapheadder;RequestedServerVersion".
        Element requestedServerVersion = new Element().createElement(
                "http://schemas.microsoft.com/exchange/2010/Autodiscover", "RequestedServerVersion");
        // Requests the Exchange2010 schema. execute() separately reads the version the server
        // reports back in the reply header.
        requestedServerVersion.addChild(Node.TEXT, "Exchange2010");
        // Next, "soapheadder;Action".
        webServiceHeader = new Element().createElement("http://www.w3.org/2005/08/addressing", "Action");
        webServiceHeader.addChild(Node.TEXT,
                "http://schemas.microsoft.com/exchange/2010/Autodiscover/Autodiscover/GetDomainSettings");
        // Finally, "soapheadder;To".
        Element to = new Element().createElement("http://www.w3.org/2005/08/addressing", "To");
        to.addChild(Node.TEXT, serverName);

        mHeaders[0] = requestedServerVersion;
        mHeaders[1] = webServiceHeader;
        mHeaders[2] = to;


        return mHeaders;
    }

    /**
     * Builds GetDomainSettingsRequestMessage, then Request, then Domains/Domain and
     * RequestedSettings/Setting, asking for ExternalEwsUrl for a single domain.
     */
    private SoapObject createBody(String domain) {
        SoapObject getDomainSettingsRequestMessage = new SoapObject("http://schemas.microsoft.com/exchange/2010/Autodiscover",
                "GetDomainSettingsRequestMessage");
        SoapObject request = new SoapObject("http://schemas.microsoft.com/exchange/2010/Autodiscover", "Request");
        SoapObject domains = new SoapObject("http://schemas.microsoft.com/exchange/2010/Autodiscover", "Domains");
        domains.addProperty("Domain", domain);
        SoapObject requestedSettings = new SoapObject("http://schemas.microsoft.com/exchange/2010/Autodiscover", "RequestedSettings");
        requestedSettings.addProperty("Setting", "ExternalEwsUrl");
        request.addSoapObject(domains);
        request.addSoapObject(requestedSettings);
        getDomainSettingsRequestMessage.addSoapObject(request);

        return getDomainSettingsRequestMessage;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        try {
            // dismiss() can throw IllegalStateException if the window is already gone. It is
            // caught and logged so the status handling below still runs.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (IllegalStateException ise) {
            Log.e(TAG, "onPostExecute", ise);

        }

        // SETTINGS in the ACCOUNT store is true only for STATUS_OK.
        SharedPreferences prefs = ObscuredSharedPreferences.getPrefs(mContext, "ACCOUNT", Context.MODE_MULTI_PROCESS);
        Editor edit = prefs.edit();
        edit.putBoolean("SETTINGS", result == STATUS_OK);
        edit.apply();

        // Read again here so the error text written on the background thread is available for
        // display.
        prefs = mContext.getApplicationContext().getSharedPreferences(
                "DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);


        if (result == STATUS_OK) {
            if (mActivity != null) {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        } else if (result == STATUS_KO_CREATE_CALENDAR) {
            if (mActivity != null) {
                // A static handler on AccountSettingsActivity; it must be non-null when this runs.
                Handler hnd = AccountSettingsActivity.mHandler;
                hnd.sendEmptyMessage(STATUS_KO_CREATE_CALENDAR);
                ((TextView) mActivity.findViewById(R.id.tv_status)).setText(mActivity.getResources().getString(R.string.write_email));
            }
        } else {
            // "ERROR" is shown when no error text was stored.
            if (mActivity != null)
                ((TextView) mActivity.findViewById(R.id.tv_status)).setText(prefs.getString("ERROR_ACCOUNT_SETTINGS", "ERROR"));

        }
    }

    /**
     * Sends one SOAP 1.2 call to mUrl with preemptive Basic auth and returns the first body
     * element as a SoapObject. As a side effect, when more than one header element comes back, it
     * reads child 4 of the second header, takes that child's first child as text, and stores it in
     * ewsVersion.
     */
    private SoapObject execute(String action, Element[] header, SoapObject request) throws IOException, XmlPullParserException {

        SoapObject ro;

		/*
		 * Create an instance of SoapSerializationEnvelope class that will
		 * include webservice call related information like soap
		 * body/header(envelope), encoding style, soap versions etc.
		 */
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER12);
        // The written XML carries no type or adornment attributes.
        soapEnvelope.dotNet = true;
        soapEnvelope.implicitTypes = true;
        soapEnvelope.setAddAdornments(false);
        // Add the outputSoapObject in the SOAP envelope.
        soapEnvelope.setOutputSoapObject(request);
        // Set the headers of the envelope.
        soapEnvelope.headerOut = header;
        // Next, create an object of class HttpTransportSE that would be used to
        // call the web service.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(mUrl);
        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Authorization", "Basic " + Base64.encode(mBasicRealm.getBytes())));
        // debug makes the transport keep the request and response dumps.
        androidHttpTransport.debug = true;
        androidHttpTransport.call(action, soapEnvelope, headerList);
        WriteDumpFile wd = new WriteDumpFile();
        wd.write();
        wd = new WriteDumpFile();
        wd.write();
        // Only the header count is checked. A second header without the expected children throws,
        // and invokeAutoDiscover treats that as a failed call.
        if (soapEnvelope.headerIn.length > 1) {
            ewsVersion = (String) ((Element) soapEnvelope.headerIn[1].getChild(4)).getChild(0);
        }
        ro = (SoapObject) soapEnvelope.getResponse();

        return ro;
    }

}
