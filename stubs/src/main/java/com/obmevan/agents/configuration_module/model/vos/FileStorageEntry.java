/* Stand-in for the capture agent's stored-file record (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos;

import com.obmevan.agents.configuration_module.model.utilities.FileUtilities;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class FileStorageEntry {

    private final String _name;
    private final String _hash;
    private final boolean _image;
    private final String _type;
    private final Date _dateCreated;
    private File _file;
    private List<String> _tags = ImmutableList.of();

    /** An entry for this file under its original name; the hash is the SHA-1 of the content. */
    public FileStorageEntry(String originalName, File file) {
        _name = originalName;
        _file = file;
        try (InputStream in = new FileInputStream(file)) {
            _hash = DigestUtils.sha1Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        _image = FileUtilities.isImage(file);
        _type = FileUtilities.getType(file);
        _dateCreated = new Date(file.lastModified());
    }

    public String getName() {
        return _name;
    }

    public String getHash() {
        return _hash;
    }

    public File getFile() {
        return _file;
    }

    /** The storage moves the file into its folder. */
    public void setFile(File file) {
        _file = file;
    }

    public List<String> getTags() {
        return _tags;
    }

    public void setTags(List<String> tags) {
        _tags = ImmutableList.copyOf(tags);
    }

    public String getExtension() {
        return _name.contains(".") ? _name.substring(_name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    }

    public boolean isImage() {
        return _image;
    }

    public Date getDateCreated() {
        return _dateCreated;
    }

    public String getType() {
        return _type;
    }

    public Map<String, Object> getMetadata() {
        return ImmutableMap.<String, Object>of("size", _file.length());
    }
}
