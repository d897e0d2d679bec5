/*
 * Stand-in for MPAndroidChart's legend (the chart library is not served here): it is only switched
 * on or off; the stand-in chart draws none.
 */
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
