package com.quarinex.scanner.ai.siwalu;

import com.quarinex.scanner.MainApp;

import java.io.File;

/** A file of the offline model, kept in the app's private "offline" folder. */
public final class ModelFile {
    private final File file;

    public ModelFile(String name) {
        this.file = new File(getDirectory(), name);
    }

    public static File getDirectory() {
        return new File(MainApp.getAppContext().getFilesDir(), "offline");
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.isFile() && file.length() > 0;
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
