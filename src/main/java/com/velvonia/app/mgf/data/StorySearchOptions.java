/*
 * Collects story search filters; type and popularity start at ALL, while the string filters stay
 * null until set.
 */
package com.velvonia.app.mgf.data;

public class StorySearchOptions {
    public enum StoryType { ALL, PHOTO, TEXT }

    public enum Popularity { ALL, DAILY, WEEKLY, MONTHLY }

    public StoryType type = StoryType.ALL;

    public Popularity popularity = Popularity.ALL;

    public String tab;
    public String nation;
    public String language;
    public String hashTag;
}
