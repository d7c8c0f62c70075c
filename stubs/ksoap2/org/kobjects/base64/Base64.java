/*
 * Stand-in for the Base64 class that ships with ksoap2-android (see org.ksoap2.SoapEnvelope).
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
