// Stand-in for pixy.meta (the "pixymeta" library, which no registry here serves): a small working
// replacement that writes and reads GIF comment extensions (0x21 0xFE), all GifHelper needs.
package pixy.meta;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import pixy.meta.image.Comments;

/**
 * Metadata of an image, and the static calls that read and write it. Only GIF is handled.
 */
public abstract class Metadata {

    /**
     * Copies a GIF, inserting a comment extension right after its header, logical screen
     * descriptor and global colour table. The version becomes 89a, the first with extensions.
     *
     * @throws IOException when the input is not a GIF or cannot be read or written
     */
    public static void insertComment(InputStream is, OutputStream os, String comment) throws IOException {
        DataInputStream in = new DataInputStream(is);
        byte[] head = readHead(in);
        head[4] = '9';
        os.write(head);
        os.write(0x21);
        os.write(0xFE);
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        for (int off = 0; off < text.length; off += 255) {
            int len = Math.min(255, text.length - off);
            os.write(len);
            os.write(text, off, len);
        }
        os.write(0);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            os.write(buffer, 0, n);
        os.flush();
    }

    /**
     * @see #readMetadata(InputStream)
     */
    public static Map<MetadataType, Metadata> readMetadata(String path) throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
            return readMetadata(is);
        }
    }

    /**
     * Walks the blocks of a GIF up to its trailer (or end) and collects its comment extensions.
     *
     * @return {@link MetadataType#COMMENT} with the comments in file order, or an empty map when
     * there are none
     * @throws IOException when the input is not a GIF or a block is malformed
     */
    public static Map<MetadataType, Metadata> readMetadata(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        readHead(in);
        List<String> comments = new ArrayList<>();
        for (int block; (block = in.read()) != -1 && block != 0x3B; ) {
            if (block == 0x21) {
                int label = in.readUnsignedByte();
                byte[] data = readSubBlocks(in);
                if (label == 0xFE)
                    comments.add(new String(data, StandardCharsets.UTF_8));
            } else if (block == 0x2C) {
                byte[] descriptor = new byte[9];
                in.readFully(descriptor);
                in.readFully(new byte[colourTableSize(descriptor[8])]);
                in.readUnsignedByte();
                readSubBlocks(in);
            } else {
                throw new IOException("Bad GIF block 0x" + Integer.toHexString(block));
            }
        }
        Map<MetadataType, Metadata> metadata = new EnumMap<>(MetadataType.class);
        if (!comments.isEmpty())
            metadata.put(MetadataType.COMMENT, new Comments(comments));
        return metadata;
    }

    /** Reads the header, logical screen descriptor and global colour table. */
    private static byte[] readHead(DataInputStream in) throws IOException {
        byte[] start = new byte[13];
        in.readFully(start);
        if (start[0] != 'G' || start[1] != 'I' || start[2] != 'F')
            throw new IOException("Not a GIF");
        byte[] head = new byte[13 + colourTableSize(start[10])];
        System.arraycopy(start, 0, head, 0, 13);
        in.readFully(head, 13, head.length - 13);
        return head;
    }

    /** Size of the colour table that a packed field announces, 0 when it has none. */
    private static int colourTableSize(byte packed) {
        return (packed & 0x80) == 0 ? 0 : 3 << ((packed & 7) + 1);
    }

    /** Reads data sub-blocks up to their 0 terminator and returns their bytes joined. */
    private static byte[] readSubBlocks(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] block = new byte[255];
        for (int len; (len = in.readUnsignedByte()) != 0; ) {
            in.readFully(block, 0, len);
            data.write(block, 0, len);
        }
        return data.toByteArray();
    }
}
