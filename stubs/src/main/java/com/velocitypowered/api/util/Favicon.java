// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import javax.imageio.ImageIO;

/**
 * The server-list icon: a 64x64 PNG as a base64 data URL.
 */
public final class Favicon {
    private final String base64Url;

    public Favicon(String base64Url) {
        this.base64Url = base64Url;
    }

    /**
     * Encodes the image as PNG.
     *
     * @throws IllegalArgumentException if the image is not 64x64
     */
    public static Favicon create(BufferedImage image) {
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("A favicon must be 64x64 pixels, this image is "
                    + image.getWidth() + "x" + image.getHeight());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Favicon("data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    public String getBase64Url() {
        return base64Url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Favicon other && base64Url.equals(other.base64Url);
    }

    @Override
    public int hashCode() {
        return base64Url.hashCode();
    }
}
