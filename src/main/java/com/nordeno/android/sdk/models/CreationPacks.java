/*
 * Turns three server responses into ordered collections of asset URLs. Each initialize overload
 * stores its own base URL and fills maps keyed by folder name, filter class name or style name;
 * the packs overload also loads a font list from a local JSON manifest. The overloads are
 * independent and may run in any order, but each URL builder only gives a usable result after the
 * overload that sets its base. Maps are never cleared, so a repeated initialize replaces entries
 * with the same key in their first position and keeps the others.
 */
package com.nordeno.android.sdk.models;

import android.util.Log;

import com.google.gson.Gson;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.model.FilterItem;
import com.nordeno.android.sdk.api.model.FiltersResponse;
import com.nordeno.android.sdk.api.model.PackItem;
import com.nordeno.android.sdk.api.model.PacksResponse;
import com.nordeno.android.sdk.api.model.StyleItem;
import com.nordeno.android.sdk.api.model.StylesResponse;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Loads the packs configuration
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CreationPacks {

    private static final String BORDER = "borders";
    // The base URL is joined with no separator, so it must end in one: with baseUrl B/, folder
    // hearts and index 3 the result is B/hearts/ followed by Utilities.twoDigits(3) and .png.
    private static final String PATH_ITEM_FORMAT = "%1$s%2$s/%3$s.png";
    // Border items put an a before the number, and thumbnails put thumb before it, in the same
    // folder.
    private static final String PATH_ITEM_BORDER_FORMAT = "%1$s%2$s/a%3$s.png";
    private static final String PATH_THUMBNAIL_ITEM_FORMAT = "%1$s%2$s/thumb%3$s.png";
    // Filter thumbnails are appended as given, with no extension added, unlike styles, which add
    // .png.
    private static final String PATH_FILTER_FORMAT = "%1$s%2$s";
    private static final String PATH_STYLE_FORMAT = "%1$s%2$s.png";
    private static final String PATH_PACK_FORMAT = "%1$s%2$s/pack.png";
    // Read through FilesHelper as a local file, not from a base URL; each font path is fonts/ plus
    // the manifest filename.
    private static final String FONTS_MANIFEST = "fonts/manifest.json";
    private static final String FONTS_FOLDER = "fonts/%1$s";
    // Fixed keys for a user-added pack, so each new custom stamp or overlay pack replaces the
    // previous one.
    private static final String CUSTOM_STAMPS = "stamps.custom";
    private static final String CUSTOM_OVERLAYS = "overlays.custom";
    private String baseUrl;
    private String filtersBaseUrl;
    private String stylesBaseUrl;

    private LinkedHashMap<String, PackFile> stamps;
    private ArrayList<String> fonts;
    private LinkedHashMap<String, PackFile> overlays;
    private LinkedHashMap<String, PackFile> borders;
    private LinkedHashMap<String, PackFile> filters;
    private LinkedHashMap<String, PackFile> effects;
    private LinkedHashMap<String, PackFile> styles;

    // Depends on filtersBaseUrl from initialize(FiltersResponse); before that call, Java string
    // concatenation yields a string starting with null.
    public String getNoMaskUrl() {
        return filtersBaseUrl + "nordeno_no_mask.png";
    }

    public CreationPacks() {
        stamps = new LinkedHashMap<>();
        fonts = new ArrayList<>();
        overlays = new LinkedHashMap<>();
        borders = new LinkedHashMap<>();
        filters = new LinkedHashMap<>();
        effects = new LinkedHashMap<>();
        styles = new LinkedHashMap<>();
    }

    // These getters return live values() views of the maps, and getFonts returns the list itself,
    // in insertion order, so later initialize calls show through.
    public Collection<PackFile> getPackStamps() {
        return stamps.values();
    }

    public Collection<PackFile> getPackOverlays() {
        return overlays.values();
    }

    public Collection<PackFile> getBorders() {
        return borders.values();
    }

    public Collection<PackFile> getFilters() {
        return filters.values();
    }

    public Collection<PackFile> getEffects() {
        return effects.values();
    }

    public Collection<PackFile> getStyles() {
        return styles.values();
    }

    public ArrayList<String> getFonts() {
        return fonts;
    }

    private String getPath(String name, int i) {
        return String.format(PATH_ITEM_FORMAT, baseUrl, name, Utilities.twoDigits(i));
    }

    private String getPathBorder(String name, int i) {
        return String.format(PATH_ITEM_BORDER_FORMAT, baseUrl, name, Utilities.twoDigits(i));
    }

    private String getThumbnailPath(String name, int i) {
        return String.format(PATH_THUMBNAIL_ITEM_FORMAT, baseUrl, name, Utilities.twoDigits(i));
    }

    private String getFilterPath(String thumbnail) {
        return String.format(PATH_FILTER_FORMAT, filtersBaseUrl, thumbnail);
    }

    private String getStylePath(String thumbnail) {
        return String.format(PATH_STYLE_FORMAT, stylesBaseUrl, thumbnail);
    }

    private String getPackPath(String name) {
        return String.format(PATH_PACK_FORMAT, baseUrl, name);
    }

    private String getFontPath(String name) {
        return String.format(FONTS_FOLDER,name);
    }

    // Filters are keyed by class name, so two entries with the same class name leave one pack with
    // the later thumbnail URL, at the first entry's position.
    private void generateCollectionsFilters(LinkedHashMap<String, PackFile> packs, ArrayList<FilterItem> items) {
        for (FilterItem filterItem : items) {
            PackFile packFile = new PackFile();
            packFile.setName(filterItem.getClassName());
            packFile.setPackUrl(getFilterPath(filterItem.getThumbnail()));
            packs.put(filterItem.getClassName(),packFile);
        }
    }

    // The display name and the key come from different fields: the style name is both the map key
    // and the keyword.
    private void generateCollectionsStyles(LinkedHashMap<String, PackFile> packs, ArrayList<StyleItem> styles) {
        for (StyleItem styleItem : styles) {
            PackFile packFile = new PackFile();
            packFile.setName(styleItem.getName());
            packFile.setKeyword(styleItem.getStyleName());
            packFile.setPackUrl(getStylePath(styleItem.getThumbnail()));
            packs.put(styleItem.getStyleName(), packFile);
        }
    }

    // Items with a folder name become numbered packs, items with only a keyword become single-icon
    // packs whose URL is the icon as given, and items with neither are skipped.
    private void generateCollections(LinkedHashMap<String, PackFile> packs, ArrayList<PackItem> items) {
        for (PackItem item : items) {
            PackFile pack = new PackFile();
            if (item.getFolderName() != null) {
                pack.setName(item.getFolderName());
                pack.setPackUrl(getPackPath(item.getFolderName()));
                // Indexes 1 through count are used, so a count of 3 makes items and thumbnails for
                // 1, 2 and 3; a count of zero or less leaves both lists empty.
                for (int i = 0; i < item.getCount(); i++) {

                    // The border format is chosen by the borders prefix on the folder name, not by
                    // which response list the item came from.
                    if (item.getFolderName().startsWith(BORDER))
                        pack.getItems().add(getPathBorder(item.getFolderName(), i + 1));
                    else
                        pack.getItems().add(getPath(item.getFolderName(), i + 1));
                    // Items and thumbnails are added in step, so index k of one list matches index
                    // k of the other.
                    pack.getThumbnails().add(getThumbnailPath(item.getFolderName(), i + 1));
                }
                packs.put(item.getFolderName(), pack);
            } else if (item.getKeyword() != null) {
                pack.setName(item.getKeyword());
                pack.setPackUrl(item.getIcon());
                pack.setKeyword(item.getKeyword());
                packs.put(item.getKeyword(), pack);
            }
        }
    }

    // The base URL must be stored before generateCollections, since every path builder reads it.
    public void initialize(PacksResponse response) {
        Log.d("KV", "Initialize Packs " + response);

        //Set Base URL
        baseUrl = response.getBaseUrl();

        generateCollections(stamps, response.getStamps());
        generateCollections(borders, response.getBorders());
        generateCollections(overlays, response.getOverlays());

        // Runs on every call, and fonts is a list rather than a map, so a second packs response
        // adds the manifest fonts again.
        loadFonts();

        Log.d("KV", "All Done Creation PacksResponse");
    }

    public void initialize(FiltersResponse response) {
        Log.d("KV", "Initialize Filters " + response);

        //Set Base URL
        filtersBaseUrl = response.getBaseUrl();

        // Filters and effects share filtersBaseUrl.
        generateCollectionsFilters(filters, response.getFilters());
        generateCollectionsFilters(effects, response.getEffects());
        Log.d("KV", "All Done Creation PacksResponse");
    }

    public void initialize(StylesResponse response) {
        Log.d("KV", "Initialize Styles " + response);

        //Set Base URL
        stylesBaseUrl = response.getBaseUrl();

        generateCollectionsStyles(styles, response.getStyles());
        Log.d("KV", "All Done Creation PacksResponse");
    }

    private void loadFonts() {
        Manifest manifest;
        String manifestJsonString = FilesHelper.readFile(FONTS_MANIFEST);

        Gson gson = SDKApplication.getGson();
        // Manifest subclasses ArrayList<FontName>, which lets Gson read the element type from the
        // superclass instead of producing plain maps.
        manifest = gson.fromJson(manifestJsonString, Manifest.class);
        for (FontName font : manifest) {
            fonts.add(getFontPath(font.getFilename()));
        }
    }

    // The first custom pack goes after the server packs in iteration order; later ones replace it
    // in place.
    private void addStamp(PackFile packFile) {
        stamps.put(CUSTOM_STAMPS, packFile);
    }

    private void addOverlay(PackFile packFile) {
        overlays.put(CUSTOM_OVERLAYS, packFile);
    }

    private void addFonts(ArrayList<String> fonts) {
        this.fonts.addAll(fonts);
    }

    public static class Manifest extends ArrayList<FontName> {
        //Do nothing
    }

    public static class FontName implements Serializable {
        private String filename;
        private String name;

        public String getName() {
            return name;
        }

        public String getFilename() {
            return filename;
        }

    }

    // Serializable holder of a file path list, a font map and a thumbnail path; both collections
    // start empty and are final, so callers fill them through the getters.
    public static class File implements Serializable {

        private final ArrayList<String> files;
        private final HashMap<String, String> fonts;
        private String thumbnail;

        public File() {
            files = new ArrayList<>();
            fonts = new HashMap<>();
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public ArrayList<String> getFiles() {
            return files;
        }

        public HashMap<String, String> getFonts() {
            return fonts;
        }
    }

}
