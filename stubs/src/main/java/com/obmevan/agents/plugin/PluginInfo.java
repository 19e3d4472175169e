/* Stand-in for the plug-in framework's info type (the real host is not available here); only its Resource is used. */
package com.obmevan.agents.plugin;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class PluginInfo {

    /** A file of a plug-in's folder. */
    public static class Resource extends File {

        /** The file reached from the parent by the path parts (parts may hold or start with '/'). */
        public Resource(File parent, String... parts) {
            super(join(parent, parts).getPath());
        }

        /** The whole file as UTF-8 text. */
        public String read() {
            try {
                return new String(readBytes(), StandardCharsets.UTF_8);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }

        public byte[] readBytes() throws IOException {
            return Files.toByteArray(this);
        }

        /** The extension without the dot, "" when there is none. */
        public String extension() {
            return Files.getFileExtension(getName());
        }

        /** The MIME type guessed from the name, else from the content, else application/octet-stream. */
        public String type() {
            String type = URLConnection.guessContentTypeFromName(getName());
            if (type == null) {
                try {
                    type = java.nio.file.Files.probeContentType(toPath());
                } catch (IOException unknown) {
                    type = null;
                }
            }
            return type != null ? type : fallbackType(extension());
        }

        private static String fallbackType(String extension) {
            switch (extension.toLowerCase()) {
                case "js": return "application/javascript";
                case "css": return "text/css";
                case "json": return "application/json";
                case "svg": return "image/svg+xml";
                default: return "application/octet-stream";
            }
        }

        private static File join(File parent, String... parts) {
            File file = parent;
            for (String part : parts)
                file = new File(file, part);
            return file;
        }
    }
}
