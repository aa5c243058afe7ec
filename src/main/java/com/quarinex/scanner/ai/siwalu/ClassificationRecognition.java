package com.quarinex.scanner.ai.siwalu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.MainApp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import util.Preconditions;
import breeds.Breed;
import breeds.BreedRepository;

/**
 * A single recognition of a {@link ClassificationResult}. This class holds a recognized breed and
 * its confidence score [0, 1].
 */
public class ClassificationRecognition implements Recognition, Serializable {
    /**
     * Must equal the value in previously serialized instances, or reading them fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 5L;

    @Expose
    @SerializedName("breed_key")
    private String breedKey;

    @Expose
    @SerializedName("confidence")
    private double confidence;
    
    /**
     * Looked up from breedKey on first use. Being transient, neither Java serialization nor Gson
     * stores it.
     */
    private transient Breed breed;

    public ClassificationRecognition(String newBreedKey, double newConfidence) {
        setBreedKey(newBreedKey);
        setConfidence(newConfidence);
        this.breed = null;
    }

    /**
     * The breed is never restored from the stream. It is looked up again on the first getBreed()
     * call.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        this.breed = null;
    }

    /**
     * Resolves lazily and caches the result. If the repository returns null, the lookup is
     * repeated on every call.
     */
    public Breed getBreed() {
        if (breed == null) {
            breed = BreedRepository.getInstance().getBreed(breedKey);
        }
        return breed;
    }

    /**
     * Sets the given confidence as this recognitions confidence score. Only values are allowed
     * inside the interval <code>[0, 1]</code>.  <p/>
     *
     * The given value will also get threshold to the <code>0.99</code> maximum.
     * @param newConfidence the confidence score to set.
     * @throws IllegalArgumentException if the given newConfidence is not a valid confidence score.
     */
    public void setConfidence(double newConfidence) {
        if (newConfidence < 0) {
            throw new IllegalArgumentException("The given confidence score must not be negative.");
        } else if (newConfidence > 1) {
            throw new IllegalArgumentException("The given confidence score must not be greater than 1.");
        }
        // Values in range are capped at 0.99, e.g. 1.0 is stored as 0.99 and 0.5 stays 0.5. So a
        // displayed percentage never reaches 100%.
        this.confidence = Math.min(0.99, newConfidence);
    }

    @Override
    public String toString() {
        String result = getTitle() + " " ;
        result += getConfidenceStringInParenthesis();

        return result.trim();
    }

    /**
     * Used to query the {@link BreedRepository} for the corresponding {@link Breed}.
     *
     * @return the breed-key associated with the result class.
     */
    public String getBreedKey() {
        return breedKey;
    }

    @Override
    public double getConfidence() {
        return confidence;
    }

    /**
     * Returns a basic, short string of the class confidence. E.g.: "99.6%".
     *
     * @return a basic user-friendly string presentation of the confidence value.
     */
    public String getConfidenceStringBasic() {
        // Uses the default locale, so the decimal separator may be a comma. Example: 0.996 gives
        // "99.6%".
        return String.format("%.1f%%", confidence * 100);
    }

    /**
     * Returns an extended string representing the confidence. E.g.: "99.6% match".
     *
     * @return an extended user-friendly string presentation of the confidence value.
     */
    public String getConfidenceStringExtended() {
        return MainApp.getAppContext().getString(R.string.x_percent_match, confidence * 100);
    }

    /**
     * Returns a user-friendly presentation of the confidence wrapped in parentheses, e.g. "(99.6%)".
     *
     * @return a string with the confidence value in parentheses, e.g. "(99.6%)".
     */
    public String getConfidenceStringInParenthesis() {
        return String.format("(%s)", getConfidenceStringBasic());
    }

    /**
     * @return the title of this classes {@link Breed}.
     */
    public String getTitle() {
        return getBreed().getTitle();
    }

    /**
     * @return the opposite of {@link #isOpenWorldClass()}.
     */
    public boolean isClosedWorldClass() {
        return !isOpenWorldClass();
    }

    /**
     * @return true if the breed of this class is a common open world class for real breeds.
     */
    public boolean isCommonOpenWorldClassForRealBreeds() {
        return getBreed().isCommonOpenWorldClassForRealBreeds();
    }

    /**
     * @return true if this class represents a human.
     */
    public boolean isHuman() {
        return getBreed().isHuman();
    }

    /**
     * Only for to check for the "nothing" breed.
     *
     * @return true if this class represents the "nothing" breed.
     */
    public boolean isNothing() {
        return getBreed().isNothing();
    }

    /**
     * See {@link Breed#isOpenWorldClass()}.
     * @return true if this classification result is an open-world recognition.
     */
    public boolean isOpenWorldClass() {
        return getBreed().isOpenWorldClass();
    }

    /**
     * @param newBreedKey the breed-key to set, see {@link #getBreedKey()}.
     */
    public void setBreedKey(String newBreedKey) {
        // Null keys are rejected here, so getBreedKey() never returns null.
        this.breedKey = Preconditions.requireNotNull(newBreedKey, "newBreedKey");
    }
}
