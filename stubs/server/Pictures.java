/*
 * Stand-in for the vendor's servers (not the vendor's code): draws the placeholder images the
 * stand-in serves and does its picture restyling, with JDK classes only.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Placeholder pictures (one solid shape each, coloured from their path) and the style transforms.
 */
final class Pictures {

    private Pictures() {
    }

    /**
     * A colour of its own for each path.
     */
    static Color colourOf(String path) {
        float hue = ((path.hashCode() * 0x9E3779B9) >>> 16) / 65536f;
        return new Color(Color.HSBtoRGB(hue, 0.75f, 0.9f));
    }

    /**
     * A placeholder for an asset path: a frame with a clear middle for borders, a clear disc on a
     * coloured square for filter and style thumbnails, a coloured disc on a clear square otherwise.
     */
    static BufferedImage placeholder(String path) {
        boolean frame = path.matches(".*/borders[^/]*/(a|thumb)\\d+\\.png");
        boolean tile = path.startsWith("/assets/filters/") || path.startsWith("/assets/styles/");
        boolean item = path.matches(".*/a?\\d+\\.png");
        int size = item && (frame || path.contains("overlays")) ? 512 : 128;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colourOf(path));
        if (frame) {
            int band = size / 8;
            g.setStroke(new BasicStroke(band));
            g.drawRect(band / 2, band / 2, size - band, size - band);
        } else if (tile) {
            g.fillRect(0, 0, size, size);
            g.setColor(Color.WHITE);
            g.fillOval(size / 4, size / 4, size / 2, size / 2);
        } else {
            g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        }
        g.dispose();
        return image;
    }

    /**
     * Encodes a picture as "png", "gif" or "jpg" (JPEG gets no alpha).
     */
    static byte[] encode(BufferedImage image, String format) throws IOException {
        BufferedImage out = image;
        if (!"png".equals(format)) {
            out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, out.getWidth(), out.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(out, "jpg".equals(format) ? "jpeg" : format, bytes)) {
            throw new IOException("no writer for " + format);
        }
        return bytes.toByteArray();
    }

    /**
     * Decodes an uploaded picture, or null when it is not one.
     */
    static BufferedImage decode(byte[] data) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /**
     * Restyles a picture: candy shifts hue and boosts saturation, mosaic pixelates, sketch draws
     * the grey-level edges dark on white, any other name inverts the colours.
     */
    static BufferedImage stylize(BufferedImage src, String style) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int block = Math.max(8, Math.min(w, h) / 24);
        int[] grey = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                grey[y * w + x] = (((rgb >> 16) & 255) * 30 + ((rgb >> 8) & 255) * 59 + (rgb & 255) * 11) / 100;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                int r = (rgb >> 16) & 255, gr = (rgb >> 8) & 255, b = rgb & 255;
                int result;
                if ("candy".equals(style)) {
                    float[] hsb = Color.RGBtoHSB(r, gr, b, null);
                    result = Color.HSBtoRGB(hsb[0] + 0.33f, Math.min(1f, hsb[1] * 1.8f + 0.2f), hsb[2]);
                } else if ("mosaic".equals(style)) {
                    result = src.getRGB(Math.min(w - 1, x / block * block + block / 2),
                            Math.min(h - 1, y / block * block + block / 2));
                } else if ("sketch".equals(style)) {
                    int gx = grey(grey, w, h, x + 1, y) - grey(grey, w, h, x - 1, y);
                    int gy = grey(grey, w, h, x, y + 1) - grey(grey, w, h, x, y - 1);
                    int v = 255 - Math.min(255, 2 * (Math.abs(gx) + Math.abs(gy)));
                    result = (v << 16) | (v << 8) | v;
                } else {
                    result = ~rgb;
                }
                out.setRGB(x, y, result & 0xffffff);
            }
        }
        return out;
    }

    private static int grey(int[] grey, int w, int h, int x, int y) {
        return grey[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
    }
}
