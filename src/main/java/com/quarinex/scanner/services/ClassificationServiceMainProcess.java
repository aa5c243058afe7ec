package com.quarinex.scanner.services;

/**
 * The classification service in the app's main process (declared without android:process), used once the separate
 * process could not be started.
 */
public class ClassificationServiceMainProcess extends ClassificationService {
}
