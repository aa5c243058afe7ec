package com.quarinex.scanner.feedback;

import com.quarinex.scanner.exceptions.CollectionElementsMustBeUnique;
import com.quarinex.scanner.exceptions.CollectionMustNotBeEmpty;
import com.quarinex.scanner.exceptions.Contradiction;
import com.quarinex.scanner.history.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

import breeds.Breed;
import breeds.BreedRepository;

/** The user says the result is wrong and names up to four breeds the animal really is. */
public class ResultFeedbackFalse extends ResultFeedback {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> possibleBreedKeys = new ArrayList<>();
    private final boolean uploadImage;
    private final boolean breedIsKnown;
    /** The app's best guess when the feedback was given, or null. */
    private final String resultBreedKey;

    /**
     * @param unsure the user is not sure about the named breeds
     * @throws CollectionMustNotBeEmpty       if no breed is given
     * @throws CollectionElementsMustBeUnique if a breed is given twice
     * @throws Contradiction                  if the only breed given is the app's own result
     */
    public ResultFeedbackFalse(HistoryEntry entry, List<Breed> breeds, boolean uploadImage, boolean unsure) {
        super(entry);
        resultBreedKey = entry == null || !entry.hasResult() ? null : entry.getResult().getBestGuess().getBreedKey();
        if (breeds == null || breeds.isEmpty()) {
            throw new CollectionMustNotBeEmpty("At least one breed is needed for a false feedback.");
        }
        boolean known = !unsure;
        for (Breed breed : breeds) {
            if (possibleBreedKeys.contains(breed.getKey())) {
                throw new CollectionElementsMustBeUnique("The breed " + breed.getKey() + " was given twice.");
            }
            possibleBreedKeys.add(breed.getKey());
            known &= breed.isKnown();
        }
        if (possibleBreedKeys.size() == 1 && possibleBreedKeys.get(0).equals(resultBreedKey)) {
            throw new Contradiction("The user named the app's own result as the true breed.");
        }
        this.uploadImage = uploadImage;
        this.breedIsKnown = known;
    }

    /** True when every named breed is one the app knows and the user is sure about them. */
    public boolean isBreedIsKnown() {
        return breedIsKnown;
    }

    @Override
    public boolean isUploadImage() {
        return uploadImage;
    }

    public List<Breed> getPossibleBreeds() {
        List<Breed> breeds = new ArrayList<>();
        for (String key : possibleBreedKeys) breeds.add(BreedRepository.getInstance().getBreed(key));
        return breeds;
    }

    @Override
    public String getFeedbackDetails() {
        return super.getFeedbackDetails() + ", user says: " + possibleBreedKeys;
    }
}
