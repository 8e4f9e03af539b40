package com.nordeno.android.sdk.models;

import java.util.ArrayList;

/**
 * One pack, filter, effect or style entry built by CreationPacks.
 */
public class PackFile {

    private String name;
    private String packUrl;
    private String keyword;
    private final ArrayList<String> items = new ArrayList<>();
    private final ArrayList<String> thumbnails = new ArrayList<>();

    /**
     * The pack's key in CreationPacks: its folder name, keyword or class name.
     *
     * @return the name, or "" when none is set
     */
    public String getId() {
        return name != null ? name : "";
    }

    /** @return the folder name, keyword, filter class name or readable style name */
    public String getName() {
        return name;
    }

    /** @param name the folder name, keyword, filter class name or readable style name */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the icon or thumbnail URL */
    public String getPackUrl() {
        return packUrl;
    }

    /** @param packUrl the icon or thumbnail URL */
    public void setPackUrl(String packUrl) {
        this.packUrl = packUrl;
    }

    /** @return the search keyword of a remote pack, or the style id; null otherwise */
    public String getKeyword() {
        return keyword;
    }

    /** @param keyword the search keyword of a remote pack, or the style id */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /** @return the item URLs; mutable, never null */
    public ArrayList<String> getItems() {
        return items;
    }

    /** @return the items' thumbnail URLs; mutable, never null */
    public ArrayList<String> getThumbnails() {
        return thumbnails;
    }
}
