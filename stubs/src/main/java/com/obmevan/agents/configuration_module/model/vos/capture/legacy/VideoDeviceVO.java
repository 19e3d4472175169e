/* Stand-in for the capture agent's video device description (the real host is not available here):
 * its thumbnail is a PNG the stand-in draws once under the host's storage folder. */
package com.obmevan.agents.configuration_module.model.vos.capture.legacy;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class VideoDeviceVO extends DeviceVO {

    private final File _thumbnail;

    public VideoDeviceVO(Map<String, Object> seed, File storage) {
        super(seed);
        _thumbnail = new File(storage, "thumbnails" + File.separator + getSanitizedID() + ".png");
    }

    /** A 160x120 picture in the device's own colour, written on first use. */
    @JsonIgnore
    public synchronized File getThumbnail() {
        if (!_thumbnail.exists()) {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.getHSBColor((getID().hashCode() & 0xff) / 255f, 0.6f, 0.8f));
            graphics.fillRect(0, 0, 160, 120);
            graphics.setColor(Color.WHITE);
            graphics.drawRect(8, 8, 143, 103);
            graphics.dispose();
            try {
                _thumbnail.getParentFile().mkdirs();
                ImageIO.write(image, "png", _thumbnail);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return _thumbnail;
    }

    public Map<String, Object> getConfigStructure() {
        return configuration();
    }

    /** A choice offered among video devices that is not a capturable device itself (no preview). */
    public static class Option extends VideoDeviceVO {
        public Option(Map<String, Object> seed, File storage) {
            super(seed, storage);
        }
    }
}
