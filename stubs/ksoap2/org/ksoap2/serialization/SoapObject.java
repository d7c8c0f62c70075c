/*
 * Stand-in for the ksoap2-android library (see org.ksoap2.SoapEnvelope): an element with child
 * properties, read by position or written in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds child values and their names in two parallel lists kept in step, so getProperty(i) returns
 * the value added i-th.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> properties = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        properties.add(value);
        return this;
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        return addProperty(soapObject.getName(), soapObject);
    }

    public Object getProperty(int index) {
        return properties.get(index);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < properties.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(properties.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
