package com.google.firebase.database;

/**
 * Stand-in for Firebase's MutableData: the value a transaction reads and replaces.
 */
public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.fromPlain(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Mapper.toPlain(value);
    }
}
