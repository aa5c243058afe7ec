package com.quarinex.scanner.gui;

import android.view.ViewGroup;
import android.widget.Button;

import android.content.Intent;

import base.BaseActivity;
import breeds.Breed;

/**
 * A button in a container that opens the breed selection (request 612) and then shows the picked
 * breed. The activity hands the pick back through {@link #setSelectedBreed(Breed)}.
 */
public class BreedSelector {
    private final Button button;
    private final String label;
    private Breed selectedBreed;

    public BreedSelector(BaseActivity activity, ViewGroup container, int labelStringRes, int selectorIndex) {
        label = activity.getString(labelStringRes);
        button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        // BreedSelectionActivity's contract: the index goes in and comes back with the pick (request 612).
        button.setOnClickListener(v -> activity.startActivityForResult(new Intent()
                .setClassName(activity, "com.quarinex.scanner.activities.BreedSelectionActivity")
                .putExtra("EXTRA_SELECTOR_INDEX", selectorIndex), 612));
        container.addView(button);
    }

    public Breed getSelectedBreed() {
        return selectedBreed;
    }

    public void setSelectedBreed(Breed breed) {
        selectedBreed = breed;
        button.setText(breed == null ? label : breed.getTitle());
    }

    public void setVisibility(int visibility) {
        button.setVisibility(visibility);
    }
}
