/* Stand-in for the maker's image helpers (com.obmevan.cattura_media_commons is not available here). */
package com.obmevan.cattura_media_commons.vos.image;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

public class ImageUtilities {

    /** The size of the image in the file, read from its header by ImageIO. */
    public static Dimension getImageSize(File file) {
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext())
                throw new IllegalArgumentException("not a readable image: " + file);
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                return new Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
