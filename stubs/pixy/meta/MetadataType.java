// Stand-in for pixy.meta (the "pixymeta" library, which no registry here serves): the kinds of
// metadata the replacement reads; only GIF comments are.
package pixy.meta;

/**
 * Kinds of metadata found by {@link Metadata#readMetadata(java.io.InputStream)}.
 */
public enum MetadataType {
    /** GIF comment extensions, read as {@link pixy.meta.image.Comments}. */
    COMMENT
}
