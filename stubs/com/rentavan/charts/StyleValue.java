// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// one style property: its value and whether it was set explicitly.
package com.rentavan.charts;

final class StyleValue<T> {

    T value;
    boolean isSet;

    StyleValue(T defaultValue) {
        value = defaultValue;
    }

    void set(T newValue) {
        value = newValue;
        isSet = true;
    }

    /** Takes the value but not the explicitly-set mark. */
    void update(T newValue) {
        value = newValue;
    }

    void assign(T newValue, boolean set) {
        value = newValue;
        isSet = set;
    }
}
