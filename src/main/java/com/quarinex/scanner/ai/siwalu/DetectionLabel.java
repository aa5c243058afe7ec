package com.quarinex.scanner.ai.siwalu;

/**
 * What a detected object is. The detection model is not rebuilt here: its stand-in ({@link ObjectDetector})
 * finds objects in front of the background without telling animals apart, so it labels each one a horse.
 */
public enum DetectionLabel {
    HORSE(Category.HORSE);

    public enum Category {
        HORSE, OTHER;

        public boolean isHorse() {
            return this == HORSE;
        }
    }

    private final Category category;

    DetectionLabel(Category category) {
        this.category = category;
    }

    public Category category() {
        return category;
    }
}
