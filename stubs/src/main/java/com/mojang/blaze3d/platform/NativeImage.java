// Stand-in for the game API: an image in memory, pixels kept as ABGR ints; PNGs are read with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useCalloc is ignored: a Java int array always starts zeroed, whatever the flag.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) out.setPixel(x, y, image.getRGB(x, y));
        return out;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** ARGB (newer shape). */
    public int getPixel(int x, int y) { return abgrToArgb(pixels[index(x, y)]); }

    public void setPixel(int x, int y, int argb) { pixels[index(x, y)] = abgrToArgb(argb); }

    public void setPixelABGR(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image sizes differ");
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    /**
     * Frees nothing, while the game's NativeImage releases its native pixel memory on close.
     */
    @Override public void close() {}

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return x + y * width;
    }

    /** Swaps red and blue (the conversion is its own inverse). */
    private static int abgrToArgb(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF; }
}
