/*
 * Stand-in for the ksoap2-android library, which no registry here serves: a small replacement
 * written from the app's calls, with only the members it uses.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

/** A SOAP envelope: its version and the header elements sent and received. */
public class SoapEnvelope {

    public static final int VER12 = 120;
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public int version;
    public Element[] headerOut;
    public Element[] headerIn;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
