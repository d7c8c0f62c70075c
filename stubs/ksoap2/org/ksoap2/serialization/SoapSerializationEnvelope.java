/*
 * Stand-in for the ksoap2-android library (see org.ksoap2.SoapEnvelope): writes the envelope of
 * a call with its headers and body, and reads the reply into SoapObject and SoapPrimitive trees.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Properties are written in the namespace of the object that holds them, as .NET expects. */
    public boolean dotNet;
    /** No xsi:type is written for the values. */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** This replacement writes no id or type adornments, so there is nothing to switch. */
    public void setAddAdornments(boolean addAdornments) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the reply's body element. */
    public Object getResponse() throws IOException {
        SoapObject body = (SoapObject) bodyIn;
        // A Fault body makes this throw a plain IOException holding the fault's text, whereas
        // ksoap2 throws a SoapFault.
        if ("Fault".equals(body.getName())) {
            throw new IOException(body.toString());
        }
        // Only the first property is returned, whereas ksoap2 returns a Vector of all of them when
        // the body holds more than one.
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(XmlSerializer xs) throws IOException {
        xs.setPrefix("soap", ENV12);
        xs.startTag(ENV12, "Envelope");
        xs.startTag(ENV12, "Header");
        if (headerOut != null) {
            for (Element header : headerOut) {
                header.write(xs);
            }
        }
        xs.endTag(ENV12, "Header");
        xs.startTag(ENV12, "Body");
        writeObject(xs, (SoapObject) bodyOut, ((SoapObject) bodyOut).getNamespace());
        xs.endTag(ENV12, "Body");
        xs.endTag(ENV12, "Envelope");
        xs.endDocument();
    }

    private void writeObject(XmlSerializer xs, SoapObject so, String namespace) throws IOException {
        String ns = so.getNamespace() != null ? so.getNamespace() : namespace;
        xs.startTag(ns, so.getName());
        for (int i = 0; i < so.getPropertyCount(); i++) {
            Object value = so.getProperty(i);
            if (value instanceof SoapObject) {
                writeObject(xs, (SoapObject) value, ns);
            } else {
                // The implicitTypes flag is never read, so no xsi:type is written whether it is
                // set or not, unlike ksoap2, which writes types when it is false.
                String propertyNs = dotNet ? ns : "";
                xs.startTag(propertyNs, so.propertyNames.get(i));
                if (value != null) {
                    xs.text(value.toString());
                }
                xs.endTag(propertyNs, so.propertyNames.get(i));
            }
        }
        xs.endTag(ns, so.getName());
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Document doc = new Document();
        doc.parse(parser);
        Element envelope = doc.getRootElement();
        for (Element part : children(envelope)) {
            if ("Header".equals(part.getName())) {
                List<Element> headers = children(part);
                headerIn = headers.toArray(new Element[headers.size()]);
            } else if ("Body".equals(part.getName())) {
                bodyIn = toObject(children(part).get(0));
            }
        }
    }

    private static List<Element> children(Element element) {
        List<Element> result = new ArrayList<Element>();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getType(i) == Node.ELEMENT) {
                result.add(element.getElement(i));
            }
        }
        return result;
    }

    private static SoapObject toObject(Element element) {
        SoapObject so = new SoapObject(element.getNamespace(), element.getName());
        for (Element child : children(element)) {
            if (children(child).isEmpty()) {
                String text = child.getChildCount() > 0 ? child.getText(0) : "";
                so.addProperty(child.getName(), new SoapPrimitive(child.getNamespace(), child.getName(), text));
            } else {
                so.addProperty(child.getName(), toObject(child));
            }
        }
        return so;
    }
}
