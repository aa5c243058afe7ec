package com.quarinex.scanner.ai.siwalu;

import android.graphics.Bitmap;

/** A detection and the image region it suggests to crop. */
public class CropCandidate {
    private final Detection detection;

    public CropCandidate(Detection detection) {
        this.detection = detection;
    }

    public Detection getDetection() {
        return detection;
    }

    public Region getRegion() {
        return detection.region;
    }

    @Override
    public String toString() {
        return detection.toString();
    }

    /** An object found in an image. */
    public static class Detection implements Recognition {
        private final double confidence;
        private final CropType cropType;
        private final Region region;

        public Detection(double confidence, CropType cropType, Region region) {
            this.confidence = confidence;
            this.cropType = cropType;
            this.region = region;
        }

        @Override
        public double getConfidence() {
            return confidence;
        }

        public CropType getCropType() {
            return cropType;
        }

        /** What the object is; the detector stand-in only tells objects from their background, see {@link DetectionLabel}. */
        public DetectionLabel label() {
            return DetectionLabel.HORSE;
        }

        @Override
        public String toString() {
            return "object " + cropType + " " + region + String.format(" (%.2f)", confidence);
        }
    }

    /**
     * A rectangle; relative (0..1) as detected, in pixels of one bitmap after {@link #scaledTo}.
     * Each step returns a new region.
     */
    public static class Region {
        private final double left, top, right, bottom;
        /** The bitmap size the pixel values refer to; 1 x 1 while relative. */
        private final int width, height;

        public Region(double left, double top, double right, double bottom) {
            this(left, top, right, bottom, 1, 1);
        }

        private Region(double left, double top, double right, double bottom, int width, int height) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.width = width;
            this.height = height;
        }

        public Region scaledTo(Bitmap bitmap) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            return new Region(left * w / width, top * h / height, right * w / width, bottom * h / height, w, h);
        }

        /** A square around the same centre, with the longer side; kept inside the image if asked. */
        public Region squared(boolean keepInside) {
            double side = Math.max(right - left, bottom - top);
            return around(side, side, keepInside);
        }

        /** The region grown by the factor around its centre; kept inside the image if asked. */
        public Region enlarged(double factor, boolean keepInside) {
            return around((right - left) * factor, (bottom - top) * factor, keepInside);
        }

        private Region around(double w, double h, boolean keepInside) {
            if (keepInside) {
                w = Math.min(w, width);
                h = Math.min(h, height);
            }
            double l = (left + right - w) / 2, t = (top + bottom - h) / 2;
            if (keepInside) {
                l = Math.max(0, Math.min(l, width - w));
                t = Math.max(0, Math.min(t, height - h));
            }
            return new Region(l, t, l + w, t + h, width, height);
        }

        /** The part of the bitmap inside this region (the image border cuts it). */
        public Bitmap cropFrom(Bitmap bitmap) {
            Region r = scaledTo(bitmap);
            int l = (int) Math.max(0, Math.round(r.left)), t = (int) Math.max(0, Math.round(r.top));
            int rr = (int) Math.min(r.width, Math.round(r.right)), b = (int) Math.min(r.height, Math.round(r.bottom));
            return Bitmap.createBitmap(bitmap, l, t, Math.max(1, rr - l), Math.max(1, b - t));
        }

        @Override
        public String toString() {
            return String.format("[%.2f,%.2f-%.2f,%.2f of %dx%d]", left, top, right, bottom, width, height);
        }
    }
}
