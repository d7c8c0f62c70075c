/*
 * Stand-in for the ksoap2-android library (see org.ksoap2.SoapEnvelope): posts a SOAP 1.2
 * envelope over HTTP(S) and parses the reply into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpTransportSE {

    private final String url;
    /** Keeps the last request and reply as text. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        KXmlSerializer xs = new KXmlSerializer();
        xs.setOutput(request, "UTF-8");
        ((SoapSerializationEnvelope) envelope).write(xs);
        xs.flush();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The SOAP 1.2 content type is sent for every envelope whatever its version, while ksoap2
        // sends text/xml with a SOAPAction header for older versions.
        connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        if (headers != null) {
            for (Object header : headers) {
                connection.setRequestProperty(((HeaderProperty) header).getKey(), ((HeaderProperty) header).getValue());
            }
        }
        OutputStream os = connection.getOutputStream();
        os.write(request.toByteArray());
        os.close();
        if (debug) {
            requestDump = request.toString("UTF-8");
        }

        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream is = connection.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) > 0; ) {
            reply.write(buffer, 0, n);
        }
        is.close();
        if (debug) {
            responseDump = reply.toString("UTF-8");
        }
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new java.io.ByteArrayInputStream(reply.toByteArray()), "UTF-8");
        ((SoapSerializationEnvelope) envelope).parse(parser);
    }
}
