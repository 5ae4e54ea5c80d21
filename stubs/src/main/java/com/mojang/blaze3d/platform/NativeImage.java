// Stand-in for the game's image: a PNG decoded into RGBA pixels in native memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    private NativeImage(BufferedImage image) {
        width = image.getWidth();
        height = image.getHeight();
        pixels = MemoryUtil.nmemAlloc((long) width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                long at = pixels + ((long) y * width + x) * 4;
                MemoryUtil.memPutByte(at, (byte) (argb >> 16));
                MemoryUtil.memPutByte(at + 1, (byte) (argb >> 8));
                MemoryUtil.memPutByte(at + 2, (byte) argb);
                MemoryUtil.memPutByte(at + 3, (byte) (argb >> 24));
            }
        }
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not a PNG image");
        return new NativeImage(image);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        MemoryUtil.nmemFree(pixels);
        pixels = 0L;
    }
}
