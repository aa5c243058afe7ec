/*
 * Collects the user's verdict on a scan result, which is held in a HistoryEntry read from the
 * launching intent. The verdict is one of correct, unknown or false. The correct and unknown paths
 * build a feedback object, show it and upload the entry through the history syncer. The false path
 * first reveals extra inputs: a spinner for what the image shows and, while its default option is
 * selected, up to four BreedSelector rows. Each picked breed arrives through onActivityResult,
 * which fills one selector and reveals the next, and sendFalseFeedback turns the selection into a
 * ResultFeedbackFalse and reports any validation failure as a toast.
 */
package com.quarinex.scanner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.exceptions.CollectionElementsMustBeUnique;
import com.quarinex.scanner.exceptions.CollectionMustNotBeEmpty;
import com.quarinex.scanner.exceptions.Contradiction;
import com.quarinex.scanner.feedback.CorrectFeedback;
import com.quarinex.scanner.feedback.ResultFeedbackFalse;
import com.quarinex.scanner.feedback.ResultFeedback;
import com.quarinex.scanner.feedback.TrueResultFeedback;
import com.quarinex.scanner.gui.BreedSelector;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryEntryIntents;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import util.Logger;

import breeds.Breed;
import breeds.BreedRepository;

import sync.HistoryEntrySyncer;

import base.BaseActivity;

import settings.AppSettings;

/**
 * Lets the user give feedback on a scan result.
 */
public class ResultFeedbackActivity extends BaseActivity {

    /**
     * Pairs a spinner label with the config id that getOpenWorldBreed maps to a breed; the label
     * is resolved once, at construction, from a string resource through the app context.
     */
    public static class ImageShowOption {
        public final String label;
        public final int configId;

        public ImageShowOption(int labelResId, int configId) {
            this.label = MainApp.getAppContext().getString(labelResId);
            this.configId = configId;
        }
    }

    public static String TAG = "ResultFeedbackActivity";

    public ResultFeedbackActivity() {
        super(R.layout.activity_inner_result_feedback);
    }

    private HistoryEntry historyEntry = null;

    private View correctButton;
    private View falseButton;
    private View unknownButton;
    private View additionalFalseFeedbackContainer;
    private SwitchCompat uploadImageSwitch;
    private Spinner imageShowsSpinner;
    private ViewGroup breedSelectorsContainer;
    private TextView maxBreedsText;
    private ArrayList<BreedSelector> breedSelectors;

    /**
     * Config id of the current image-shows choice; setupImageShowsSpinner sets it to the first
     * option's id and each spinner selection updates it, and while it still holds its initial 0
     * getOpenWorldBreed throws.
     */
    private int selectedOpenWorldBreedId;

    /**
     * When the open-world breed is a group, returns one entry per selector that has a selection,
     * in selector order, which may be empty; otherwise returns just the open-world breed.
     * Duplicates are kept here, and the try block in sendFalseFeedback turns empty or duplicate
     * lists into toasts.
     */
    private ArrayList<Breed> getSelectedBreeds() {
        ArrayList<Breed> breedNames = new ArrayList<>();
        Breed openWorldBreed = getOpenWorldBreed();
        if (openWorldBreed.isGroup()) {
            for (BreedSelector breedSelector : breedSelectors) {
                if (breedSelector.getSelectedBreed() != null) {
                    breedNames.add(breedSelector.getSelectedBreed());
                }
            }
        } else {
            breedNames.add(openWorldBreed);
        }

        return breedNames;
    }

    private Breed getOpenWorldBreed() {
        // Config ids of the image-shows spinner options
        final int selectedBreedId = selectedOpenWorldBreedId;
        // For example, id 503 looks up the key "cat" in the repository; any id outside 501 to 505
        // throws, so every option from AppSettings must carry one of these ids.
        if (selectedBreedId == 501) {
            return BreedRepository.getInstance().getBreed("dog");
        } else if (selectedBreedId == 502) {
            return BreedRepository.getInstance().getBreed("human_being");
        } else if (selectedBreedId == 503) {
            return BreedRepository.getInstance().getBreed("cat");
        } else if (selectedBreedId == 504) {
            return BreedRepository.getInstance().getBreed("nothing");
        } else if (selectedBreedId == 505) {
            return BreedRepository.getInstance().getBreed("horse");
        } else {
            throw new IllegalStateException("Missing open-world breed config for spinner.");
        }
    }

    /**
     * Copies labels and config ids into parallel arrays so that a selected spinner position maps
     * straight to its id. The first option is the default: its id is stored before the listener
     * exists, and the breed selector container is shown only while that option is selected. An
     * empty options array would throw at index 0.
     */
    private void setupImageShowsSpinner() {
        final ImageShowOption[] imageShowsOptions = AppSettings.getInstance().getImageShowOptions();
        final int defaultConfigId = imageShowsOptions[0].configId;

        String[] imageShowsLabels = new String[imageShowsOptions.length];
        final int[] configIds = new int[imageShowsOptions.length];
        for (int i = 0; i < imageShowsOptions.length; i++) {
            ResultFeedbackActivity.ImageShowOption imageShowsOption = imageShowsOptions[i];
            imageShowsLabels[i] = imageShowsOption.label;
            configIds[i] = imageShowsOption.configId;
        }

        selectedOpenWorldBreedId = defaultConfigId;
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                this, R.layout.spinner_item_image_shows, imageShowsLabels);
        imageShowsSpinner.setAdapter(spinnerAdapter);
        imageShowsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,  int position, long id) {
                selectedOpenWorldBreedId = configIds[position];
                breedSelectorsContainer.setVisibility(
                        selectedOpenWorldBreedId == defaultConfigId ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p1) {

            }
        });
    }

    /**
     * Finishes this screen after starting the explanation, so going back from there skips the
     * feedback screen.
     */
    private void openResultExplanation(ResultFeedback resultFeedback) {
        ResultExplanationActivity.Launcher.start(this, resultFeedback);
        finish();
    }

    /**
     * Does nothing without an entry; otherwise asks the syncer to copy only this entry, identified
     * by its timestamp string, from local to remote.
     */
    private void uploadHistoryEntry() {
        if (historyEntry == null) return;
        HistoryEntrySyncer syncer = MainApp.getApp().getDatabase().getHistoryEntrySyncer();
        List<String> timestampsToUpload = new LinkedList<>();
        timestampsToUpload.add(historyEntry.getTimestampAsString());
        syncer.copyLocalToRemoteTask(true, false, timestampsToUpload);
    }

    /**
     * @param v The view
     */
    public void cancel(View v) {
        onBackPressed();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 612 with RESULT_OK is handled; the extras carry the picked breed's key
        // and the index of the selector that asked. An out-of-range index, including the -1
        // default when the extra is missing, is logged as an exception and ignored rather than
        // thrown.
        if (requestCode == 612 && resultCode == RESULT_OK) {
            final String selectedBreedKey = data.getStringExtra("EXTRA_SINGLE_BREED");
            Breed selectedBreed = BreedRepository.getInstance().getBreed(selectedBreedKey);

            int selectorIndex = data.getIntExtra("EXTRA_SELECTOR_INDEX", -1);
            if (selectorIndex < 0 || selectorIndex >= breedSelectors.size()) {
                String message = "Received a breed selection with an invalid selectorIndex: " + selectorIndex;
                IllegalArgumentException e = new IllegalArgumentException(message);
                Logger.error(TAG, message);
                Logger.logException(e);
            } else {
                breedSelectors.get(selectorIndex).setSelectedBreed(selectedBreed);
                // A pick for selector i reveals selector i+1, so a pick with index 1 makes index 2
                // visible; after the last selector (index 3) the max-breeds note appears instead.
                if (selectorIndex + 1 < breedSelectors.size()) {
                    breedSelectors.get(selectorIndex + 1).setVisibility(View.VISIBLE);
                } else {
                    maxBreedsText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        correctButton = findViewById(R.id.btnCorrect);
        falseButton = findViewById(R.id.btnFalse);
        unknownButton = findViewById(R.id.btnUnknown);

        additionalFalseFeedbackContainer = findViewById(R.id.containerAdditionalFalseFeedbackInfo);
        breedSelectorsContainer = findViewById(R.id.breedSelectorsContainer);
        uploadImageSwitch = findViewById(R.id.switchUploadImage);
        imageShowsSpinner = findViewById(R.id.spinnerImageShows);
        maxBreedsText = findViewById(R.id.txtMaxNumberBreeds);

        breedSelectors = new ArrayList<>();
        // Each selector gets its own position (0 to 3) as its index, taken from the list size
        // before it is added; onActivityResult expects that value back as the selector index.
        breedSelectors.add(new BreedSelector(this, breedSelectorsContainer, R.string.select_first_breed, breedSelectors.size()));
        breedSelectors.add(new BreedSelector(this, breedSelectorsContainer, R.string.select_second_breed, breedSelectors.size()));
        breedSelectors.add(new BreedSelector(this, breedSelectorsContainer, R.string.select_third_breed, breedSelectors.size()));
        breedSelectors.add(new BreedSelector(this, breedSelectorsContainer, R.string.select_fourth_breed, breedSelectors.size()));

        // Only the first selector starts visible; the others appear one at a time as
        // onActivityResult fills the previous one.
        int breedSelectorIndex = 0;
        for (BreedSelector breedSelector : breedSelectors) {
            if (breedSelectorIndex > 0) {
                breedSelector.setVisibility(View.GONE);
            }
            ++breedSelectorIndex;
        }

        // Must run after the views are bound, because it sets the spinner's adapter and its
        // listener toggles breedSelectorsContainer.
        setupImageShowsSpinner();

        historyEntry = HistoryEntryIntents.getFromIntent(getIntent());
    }

    /**
     * @param v The view
     */
    public void resultIsCorrect(View v) {
        // Shows the correct feedback, thanks the user, uploads the entry and goes back, without
        // opening the explanation screen.
        new CorrectFeedback(historyEntry).show(this);
        Toast.makeText(MainApp.getAppContext(), R.string.thank_you_for_your_feedback,
                Toast.LENGTH_SHORT).show();
        uploadHistoryEntry();
        onBackPressed();
    }

    /**
     * Shows additional options for the FALSE result feedback.
     * @param v The button view
     */
    public void resultIsFalse(View v) {
        // Hides the other two choices and disables this one, so the false path cannot be entered
        // twice, then reveals the extra inputs.
        correctButton.setVisibility(View.GONE);
        unknownButton.setVisibility(View.GONE);
        falseButton.setEnabled(false);
        additionalFalseFeedbackContainer.setVisibility(View.VISIBLE);
    }

    /**
     * @param v The view
     */
    public void resultIsUnknown(View v) {
        // An unknown verdict is recorded as a TrueResultFeedback, then uploaded and explained like
        // the false path.
        ResultFeedback resultFeedback = new TrueResultFeedback(historyEntry);
        resultFeedback.show(this);
        uploadHistoryEntry();
        openResultExplanation(resultFeedback);
    }

    /**
     * Sends the FALSE feedback and opens the ResultExplanationActivity.
     * @param v The button view
     */
    public void sendFalseFeedback(View v) {
        ArrayList<Breed> breeds = getSelectedBreeds();
        // Construction and showing share one try block. Each validation exception ends the flow
        // with its own toast, so nothing is uploaded and the screen stays open for the user to
        // change the selection.
        try {
            ResultFeedback resultFeedback = new ResultFeedbackFalse(historyEntry, breeds, uploadImageSwitch.isChecked(), false);
            resultFeedback.show(this);
            Toast.makeText(MainApp.getAppContext(), R.string.thank_you_for_your_feedback,
                    Toast.LENGTH_SHORT).show();
            uploadHistoryEntry();
            openResultExplanation(resultFeedback);
        } catch (CollectionMustNotBeEmpty ve) {
            Toast.makeText(MainApp.getAppContext(), R.string.please_select_at_least_one_breed,
                    Toast.LENGTH_SHORT).show();
        } catch (CollectionElementsMustBeUnique ue) {
            Toast.makeText(MainApp.getAppContext(), R.string.youve_used_the_same_breed_at_least_twice,
                    Toast.LENGTH_LONG).show();
        } catch (Contradiction contradiction) {
            Toast.makeText(MainApp.getAppContext(), R.string.user_selected_same_result_as_the_app,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    @Override
    public Integer getThemeStyle() {
        return R.style.AppThemeGray;
    }

    @Override
    protected int getOuterLayoutResId() {
        return R.layout.activity_outer_base_rd2020;
    }
}
