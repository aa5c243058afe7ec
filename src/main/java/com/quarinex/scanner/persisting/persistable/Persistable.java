package com.quarinex.scanner.persisting.persistable;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * Something kept on the device: it is serialized by its {@link PersistableManager} into its own
 * folder ({@link #getRootDir()}), named after its timestamp, where a subclass may keep more files.
 */
public abstract class Persistable implements Serializable {
    private static final long serialVersionUID = 1L;
    private static long lastTimestamp = 0;

    private final long timestamp;
    private boolean deleted = false;

    /** A new item, with a timestamp unique within this process. */
    protected Persistable() {
        this(nextTimestamp());
    }

    /** An item restored under its known timestamp. */
    protected Persistable(Long timestamp) {
        this.timestamp = timestamp;
    }

    private static synchronized long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimestampAsString() {
        return String.valueOf(timestamp);
    }

    public Date getTimestampAsDate() {
        return new Date(timestamp);
    }

    /** The folder of this item; it is created when missing, unless the item was deleted. */
    public String getRootDir() {
        File dir = fetchSpecificPersistableManager().getRootDir(timestamp);
        if (!deleted) dir.mkdirs();
        return dir.getPath();
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Stores the current state; a deleted item is not stored again. */
    @SuppressWarnings("unchecked")
    public synchronized void persist() {
        if (!deleted) fetchSpecificPersistableManager().save(this);
    }

    /** Removes the item and its folder from the device. */
    @SuppressWarnings("unchecked")
    public synchronized void delete() {
        deleted = true;
        fetchSpecificPersistableManager().delete(this);
    }

    public abstract long getSerialVersionUID();

    protected abstract PersistableManager fetchSpecificPersistableManager();
}
