/* Stand-in for the capture agent's file helpers (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.utilities;

import com.google.common.collect.ImmutableMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class FileUtilities {

    private static final Map<String, String> TYPES_BY_EXTENSION = ImmutableMap.<String, String>builder()
            .put("mp4", "video").put("mov", "video").put("avi", "video").put("mkv", "video").put("webm", "video").put("flv", "video")
            .put("mp3", "audio").put("wav", "audio").put("aac", "audio").put("ogg", "audio").put("flac", "audio").put("m4a", "audio")
            .put("pdf", "document").put("doc", "document").put("docx", "document").put("ppt", "document").put("pptx", "document")
            .put("xls", "document").put("xlsx", "document").put("odt", "document").put("odp", "document").put("txt", "document")
            .put("zip", "archive").put("gz", "archive").put("tar", "archive")
            .build();

    /** True when ImageIO can read the file's content as an image. */
    public static boolean isImage(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) {
                return false;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            return readers.hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    /** "image", "video", "audio", "document", "archive" or "other": from the content, else from the extension. */
    public static String getType(File file) {
        if (isImage(file)) {
            return "image";
        }
        String mime = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            mime = URLConnection.guessContentTypeFromStream(in);
        } catch (IOException e) {
            // unreadable: judged by its name
        }
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName(file.getName());
        }
        if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
            return mime.substring(0, mime.indexOf('/'));
        }
        String name = file.getName();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        return TYPES_BY_EXTENSION.getOrDefault(extension, mime != null && mime.startsWith("text/") ? "document" : "other");
    }
}
