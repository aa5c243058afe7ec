package com.quarinex.scanner.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.quarinex.scanner.MainApp;

/** Decides whether memory is scarce enough to stop services that are not in use. */
public final class MemoryController {
    private static final MemoryController INSTANCE = new MemoryController();
    private static final long LOW_HEAP_BYTES = 128L * 1024 * 1024;

    public static MemoryController getInstance() {
        return INSTANCE;
    }

    /** True on low-RAM devices, when the system reports low memory, or when the heap limit is small. */
    public boolean shouldSaveMemory() {
        ActivityManager am = (ActivityManager) MainApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(info);
        return (am != null && (am.isLowRamDevice() || info.lowMemory)) || Runtime.getRuntime().maxMemory() < LOW_HEAP_BYTES;
    }

    public boolean shouldShutdownService() {
        return shouldSaveMemory();
    }
}
