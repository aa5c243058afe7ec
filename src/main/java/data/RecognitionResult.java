/*
 * Adapts ClassificationRecognition to the Recognition interface. It builds one
 * ClassificationRecognition from a breed key and confidence, and every method delegates to it.
 */
package data;

import com.quarinex.scanner.ai.siwalu.ClassificationRecognition;

import breeds.Breed;

/** A recognition given by breed key and confidence. */
public class RecognitionResult implements Recognition {
    private final ClassificationRecognition recognition;

    public RecognitionResult(String breedKey, double confidence) {
        recognition = new ClassificationRecognition(breedKey, confidence);
    }

    @Override
    public Breed breed() {
        return recognition.getBreed();
    }

    @Override
    public double getConfidence() {
        return recognition.getConfidence();
    }

    @Override
    public String getConfidenceStringExtended() {
        return recognition.getConfidenceStringExtended();
    }
}
