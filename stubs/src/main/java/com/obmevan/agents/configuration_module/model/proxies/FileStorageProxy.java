/* Stand-in for the capture agent's file storage: entries by name and content hash, files kept under the host's storage folder (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.FileStorageEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class FileStorageProxy extends Proxy {

    public static final String NAME = "FileStorageProxy";

    /** Files are kept as <folder>/<hash>/<name>. */
    private final File _folder;
    private final Map<String, FileStorageEntry> _entries = new ConcurrentHashMap<>();

    /** Keeps files in <host storage>/files; the files already there are entries again. */
    public FileStorageProxy(HostFile host) {
        super(NAME);
        _folder = new File(host.storage(), "files");
        _folder.mkdirs();
        File[] hashes = _folder.listFiles(File::isDirectory);
        for (File hash : hashes == null ? new File[0] : hashes) {
            File[] files = hash.listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                FileStorageEntry entry = new FileStorageEntry(file.getName(), file);
                _entries.put(key(entry.getName(), entry.getHash()), entry);
            }
        }
    }

    private static String key(String name, String hash) {
        return hash + "/" + name;
    }

    /** Copies the entry's file into the storage; false when a file of that name and content is stored already. */
    public boolean addFileEntry(FileStorageEntry entry) throws IOException {
        String key = key(entry.getName(), entry.getHash());
        if (_entries.containsKey(key)) {
            return false;
        }
        File stored = new File(_folder, key);
        stored.getParentFile().mkdirs();
        Files.copy(entry.getFile().toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        entry.setFile(stored);
        _entries.put(key, entry);
        return true;
    }

    /** The entry of that name and hash, or null. */
    public FileStorageEntry getEntry(String name, String hash) {
        return _entries.get(key(name, hash));
    }

    public void updateFileEntry(FileStorageEntry entry) {
        _entries.replace(key(entry.getName(), entry.getHash()), entry);
    }

    /** Forgets the entry and deletes its file. */
    public void deleteEntry(FileStorageEntry entry) throws IOException {
        if (_entries.remove(key(entry.getName(), entry.getHash())) != null) {
            Files.deleteIfExists(entry.getFile().toPath());
            entry.getFile().getParentFile().delete();
        }
    }

    /** The entries, oldest first. */
    public List<FileStorageEntry> getAllFiles() {
        return _entries.values().stream().sorted(Comparator.comparing(FileStorageEntry::getDateCreated)).collect(Collectors.toList());
    }

    /** The entry whose file is at this path, or whose "<hash>/<name>" ends the path (e.g. files/<hash>/<name>), or null. */
    public FileStorageEntry findEntryByPath(String path) {
        for (Map.Entry<String, FileStorageEntry> entry : _entries.entrySet()) {
            if (path != null && (path.equals(entry.getValue().getFile().getAbsolutePath()) || path.endsWith(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }
}
