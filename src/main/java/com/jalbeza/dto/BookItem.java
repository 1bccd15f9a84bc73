/*
 * Serves two uses with one shape: a version keeps its settings in a JSONObject read through opt
 * getters, while catalog rows use the plain id, name, chapters, itemType and expanded fields. The
 * opt getters never throw; an absent key gives an empty string, false or null, as each getter
 * chooses.
 */
package com.jalbeza.dto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Bible version, read from its entry in config/bible.json, or a row of the catalog drawer
 * (a testament group, a book of type 0, or a book's chapter row of type 2).
 */
public class BookItem {
    private int id;
    private String name;
    private int chapters;
    private int itemType;
    private boolean expanded;
    /**
     * Starts as an empty object, so the config getters of a catalog row return their defaults
     * instead of failing.
     */
    private JSONObject config = new JSONObject();

    public BookItem() {
    }

    public BookItem(BookItem item) {
        id = item.id;
        name = item.name;
        chapters = item.chapters;
        itemType = item.itemType;
        expanded = item.expanded;
        // The copy shares the same config object, so a change made to it through one item is seen
        // by the other.
        config = item.config;
    }

    public BookItem(JSONObject config) {
        this.config = config;
        // Only the name is taken from the config; id, chapters and itemType stay 0.
        name = config.optString("name");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChapters() {
        return chapters;
    }

    public void setChapters(int chapters) {
        this.chapters = chapters;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getLanguage() {
        return config.optString("language");
    }

    /**
     * Returns null when absent, as do the audio_url, column and order_by getters; getLanguage and
     * getTableName return an empty string instead.
     */
    public String getLocale() {
        return config.optString("locale", null);
    }

    public JSONArray getAudioArray() {
        return config.optJSONArray("audio");
    }

    public String getAudioUrl() {
        return config.optString("audio_url", null);
    }

    public String getColumn() {
        return config.optString("column", null);
    }

    public String getOrderBy() {
        return config.optString("order_by", null);
    }

    /**
     * The context is not used; the table name comes from the config alone.
     */
    public String getTableName(Context context) {
        return config.optString("table");
    }

    public JSONArray getArray(String key) {
        return config.optJSONArray(key);
    }

    public boolean isRTL() {
        return config.optBoolean("rtl");
    }
}
