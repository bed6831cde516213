// Small replacement for MPAndroidChart's pie chart (not served by any registry here), written from the app's calls.
package com.github.mikephil.charting.components;

/** A chart's description text. The app only passes null (no description), so this carries nothing. */
public class Description {
}
