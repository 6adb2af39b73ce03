package com.jacob.com;

/**
 * Stands in for JACOB's com.jacob.com.Variant (a COM VARIANT, the value passed to and returned by Word through the
 * COM bridge): here it holds a plain Java value.
 */
public class Variant {

    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Dispatch toDispatch() {
        return (Dispatch) value;
    }
}
