package com.quarinex.scanner.gui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** Short notes for the user in a dialog with an OK button. */
public final class NoteDialogs {
    private NoteDialogs() {
    }

    public static void showNote(Activity activity, int messageResId) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setMessage(messageResId).setPositiveButton(android.R.string.ok, null).show();
    }
}
