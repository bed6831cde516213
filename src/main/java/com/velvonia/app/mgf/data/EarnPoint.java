/*
 * Display entry for a way to earn points: an image resource id, title, summary and the point
 * amount as text.
 */
package com.velvonia.app.mgf.data;

public class EarnPoint {
    public Integer imageRes;
    public String title;
    public String summary;
    public String point;
}
