/*
 * Stand-in for MPAndroidChart's pie entry (the chart library is not served here): one slice's value
 * and the data it carries.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    public PieEntry(float value, Object data) {
        super(value, data);
    }
}
