/*
 * Ties a verse number to the version it came from; its text and any note are filled in after
 * construction.
 */
package com.jalbeza.dto;

/**
 * A verse row of the shown chapter.
 */
public class VerseInfo {
    public int verseId;
    public String bibleCode;
    public String content;
    public String noteContent;

    public VerseInfo(int verseId, String bibleCode) {
        this.verseId = verseId;
        this.bibleCode = bibleCode;
    }
}
