// Small working replacement for ksoap2's PropertyInfo: one named parameter of a request.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Values are written as their text, whatever the type. */
    public void setType(Object type) {
    }
}
