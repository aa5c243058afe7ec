package com.quarinex.scanner.persisting.persistable;

import com.quarinex.scanner.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;

import util.Logger;

/**
 * Keeps items of one kind under the app's files dir: one folder per item, named after its
 * timestamp, holding the serialized item in {@value #DATA_FILE}. Every read goes to the files, so
 * changes made by another process are seen.
 */
public abstract class PersistableManager<T extends Persistable> {
    private static final String DATA_FILE = "data.ser";
    private final String folderName;

    protected PersistableManager(String folderName) {
        this.folderName = folderName;
    }

    File getRootDir(long timestamp) {
        return new File(new File(MainApp.getAppContext().getFilesDir(), folderName), String.valueOf(timestamp));
    }

    /** Writes the item to a temporary file first, so a reader never sees half of it. */
    public synchronized void save(T item) {
        File dir = getRootDir(item.getTimestamp());
        dir.mkdirs();
        File tmp = new File(dir, DATA_FILE + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(item);
        } catch (Exception e) {
            tmp.delete();
            throw new IllegalStateException("Could not store " + folderName + " item " + item.getTimestamp(), e);
        }
        if (!tmp.renameTo(new File(dir, DATA_FILE))) {
            throw new IllegalStateException("Could not store " + folderName + " item " + item.getTimestamp());
        }
    }

    /** The stored item, or null when there is none (or it can not be read). */
    @SuppressWarnings("unchecked")
    public synchronized T getByTimestamp(Long timestamp) {
        if (timestamp == null) return null;
        File file = new File(getRootDir(timestamp), DATA_FILE);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (T) in.readObject();
        } catch (Exception e) {
            Logger.error(folderName, "Could not read the stored item " + timestamp + ": " + e);
            return null;
        }
    }

    /** All stored items, oldest first when ascending, else newest first. */
    public synchronized ArrayList<T> getAll(boolean ascending) {
        ArrayList<T> items = new ArrayList<>();
        String[] names = new File(MainApp.getAppContext().getFilesDir(), folderName).list();
        for (String name : names == null ? new String[0] : names) {
            try {
                T item = getByTimestamp(Long.parseLong(name));
                if (item != null) items.add(item);
            } catch (NumberFormatException ignored) {
                // not an item folder
            }
        }
        Comparator<T> byTime = Comparator.comparingLong(Persistable::getTimestamp);
        items.sort(ascending ? byTime : byTime.reversed());
        return items;
    }

    public synchronized void delete(T item) {
        deleteRecursively(getRootDir(item.getTimestamp()));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
