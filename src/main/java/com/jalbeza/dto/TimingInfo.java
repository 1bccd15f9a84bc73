/*
 * A plain holder built once per verse from its id and its start and end offsets; all fields stay
 * public and writable.
 */
package com.jalbeza.dto;

/**
 * Where a verse starts and ends in its chapter's audio, in seconds.
 */
public class TimingInfo {
    public int verseId;
    public float start;
    public float end;

    public TimingInfo(int verseId, float start, float end) {
        this.verseId = verseId;
        this.start = start;
        this.end = end;
    }
}
