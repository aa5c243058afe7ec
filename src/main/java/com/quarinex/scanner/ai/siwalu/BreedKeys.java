package com.quarinex.scanner.ai.siwalu;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import breeds.Breed;
import breeds.BreedRepository;

/** The breed keys of the shipped breed data (assets/breeds.json). */
public final class BreedKeys {
    private static ArrayList<String> all, closedWorld;

    private BreedKeys() {}

    /** Reads the breed data from the assets and remembers its keys. */
    public static synchronized void initSupportedBreedKeys(AssetManager assets) throws IOException {
        fill(BreedRepository.init(assets));
    }

    private static synchronized void fill(BreedRepository repository) {
        all = new ArrayList<>();
        closedWorld = new ArrayList<>();
        for (Breed b : repository.getAllBreeds()) {
            all.add(b.getKey());
            if (b.isClosedWorldClass() && b.isSupported()) closedWorld.add(b.getKey());
        }
    }

    public static synchronized ArrayList<String> getAllBreedKeys() {
        if (all == null) fill(BreedRepository.getInstance());
        return new ArrayList<>(all);
    }

    public static List<String> all() { return getAllBreedKeys(); }

    /** The keys the classifier supports: the closed-world ones. */
    public static List<String> getSupportedBreedKeys() { return getClosedWorldBreedKeys(); }

    /** Keys of the breeds the classifier tells apart. */
    public static synchronized List<String> getClosedWorldBreedKeys() {
        if (all == null) fill(BreedRepository.getInstance());
        return new ArrayList<>(closedWorld);
    }
}
