// Small replacement for MPAndroidChart's pie chart (not served by any registry here), written from the app's calls.
package com.github.mikephil.charting.components;

/** The chart's legend: a row of the slice colours under the pie, shown unless disabled. */
public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
