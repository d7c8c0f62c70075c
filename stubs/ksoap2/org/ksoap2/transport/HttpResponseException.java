/*
 * Stand-in for the ksoap2-android library (see org.ksoap2.SoapEnvelope): an HTTP status other
 * than 200, whose message holds the status.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {

    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
