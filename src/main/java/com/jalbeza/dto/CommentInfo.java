/*
 * Pairs a footnote's marker in the verse text with the note text shown for it.
 */
package com.jalbeza.dto;

/**
 * A footnote of a chapter: the marker that the verse text carries, and the note's text.
 */
public class CommentInfo {
    public String marker;
    public String content;
}
