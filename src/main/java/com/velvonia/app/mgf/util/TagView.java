package com.velvonia.app.mgf.util;

/**
 * Holds only the Tag type that chat.tag.Tags.getTags() declares as its result.
 */
public class TagView {

    public static class Tag {
    }
}
