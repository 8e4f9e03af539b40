/*
 * Writes a text comment into a GIF file and reads it back using pixy's Metadata, and uses a fixed
 * author string to tag files and test for that tag. Writing copies the GIF with the comment added
 * into a ".tmp" sibling file, which then replaces the original. Reading takes the first comment of
 * the COMMENT metadata entry, from either a file path or a Uri.
 */
package com.nordeno.android.sdk.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import pixy.meta.Metadata;
import pixy.meta.MetadataType;
import pixy.meta.image.Comments;

/**
 * Gif helper to comment gifs.
 */

public class GifHelper {

    private static final String NORDENO_COMMENT = "Author:Nordeno";
    private static final String COMMENT_METADATA = "COMMENT";

    /**
     * Returns true only if the final rename succeeds. If insertComment throws, the original is
     * untouched, a .tmp file may remain, and the result is false. The original is deleted before
     * the rename, so a failed rename leaves only the .tmp copy.
     */
    public static boolean commentGif(String gifPath, String comment) {

        boolean result = false;

        File tmpFile = new File(gifPath + ".tmp");
        File gifFile = new File(gifPath);

        try {
            try (FileInputStream fis = new FileInputStream(gifFile);
                 FileOutputStream fos = new FileOutputStream(tmpFile)) {
                Metadata.insertComment(fis, fos, comment);
            }

            gifFile.delete();
            result = tmpFile.renameTo(gifFile);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getComment(String gifPath) {

        Map<MetadataType, Metadata> metadata;
        try {
            metadata = Metadata.readMetadata(gifPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return getComment(metadata);
    }

    public static String getComment(Context context, Uri source) {

        String scheme = source.getScheme();
        // File URIs are read directly by path; any other scheme, such as content, goes through the
        // ContentResolver stream.
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            return getComment(source.getPath());
        } else {
            Map<MetadataType, Metadata> metadata;
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(source);
                metadata = Metadata.readMetadata(is);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failure while closing the stream returns null, even though the
                        // metadata was already read.
                        return null;
                    }
                }
            }

            return getComment(metadata);
        }
    }

    /**
     * If several entries are named COMMENT, the last one wins, and its first comment is returned.
     * The result is null when no such entry exists.
     */
    private static String getComment(Map<MetadataType, Metadata> metadata) {
        String comment = null;
        for (Map.Entry<MetadataType, Metadata> entry : metadata.entrySet()) {
            if (entry.getKey().name().equals(COMMENT_METADATA)) {
                Comments comments = (Comments) entry.getValue();
                comment = comments.getComments().get(0);
            }
        }
        return comment;
    }

    public static boolean isMadeByNordeno(String gifPath) {
        boolean result;

        try {
            // Any exception, such as a COMMENT entry with an empty list, makes the answer false
            // instead of propagating.
            result = NORDENO_COMMENT.equals(getComment(gifPath));
        }
        catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static boolean isMadeByNordeno(Context context, Uri source) {
        boolean result;

        try {
            // This has the same rule as the path version but reads through the Uri overload, so
            // content URIs can be checked too.
            result = NORDENO_COMMENT.equals(getComment(context, source));
        }
        catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static boolean setMadeByNordeno(String gifPath) {
        return commentGif(gifPath, NORDENO_COMMENT);
    }


}
