/*
 * Holds what one chapter's recording needs to be fetched and played: a download URL, the file name
 * it is stored under, and a label; playNextChapter passes the URL and file name on to
 * AudioPlayService.
 */
package com.jalbeza.dto;

/**
 * A chapter's audio: where it is served, the file name it is kept under, and its label.
 */
public class AudioInfo {
    private String audioUrl;
    private String fileName;
    private String audioLabel;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAudioLabel() {
        return audioLabel;
    }

    public void setAudioLabel(String audioLabel) {
        this.audioLabel = audioLabel;
    }
}
