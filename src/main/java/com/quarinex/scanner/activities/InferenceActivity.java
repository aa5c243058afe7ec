/*
 * Runs one image classification screen: it hosts an InferenceFragment that is added by tag with no
 * view container, shows a cloud of breed tags while the user waits, and ends in one of several
 * ways. When a result exists, sendResult first books statistics and reward points, then opens
 * MainActivity or ResultActivity, or hands the history entry's timestamp back to a caller that
 * used startForResult. The intent extras read in onCreate decide which ending applies and are
 * copied into the fragment's arguments only when no fragment with that tag exists yet, so a
 * recreated activity reuses the earlier fragment. Other exits are the error screen, the
 * out-of-memory dialog and a back press confirmed in the exit dialog.
 */
package com.quarinex.scanner.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.moxun.tagcloudlib.view.TagCloudView;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.ai.siwalu.ClassificationRecognition;
import com.quarinex.scanner.ai.siwalu.ClassificationResult2;
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailed;
import com.quarinex.scanner.gui.RewardDialogs;
import com.quarinex.scanner.gui.AchievementUnlockedDialog;
import com.quarinex.scanner.gui.NavigationSection;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryRepository;

import java.util.ArrayList;

import data.Achievement;
import le.AdConfig;
import base.BaseActivity;
import breeds.Breed;
import breeds.BreedRepository;
import inference.InferenceFragment;
import settings.AppSettings;
import tagcloud.BreedTagAdapter;
import auth.AuthSession;
import util.Logger;
import util.AdsState;
import util.Preconditions;

public class InferenceActivity extends BaseActivityWithAds {

    private static String TAG = "InferenceActivity";
    private InferenceFragment inferenceFragment;
    private TagCloudView tagCloudView;
    private BreedTagAdapter adapter;
    private TextView slowInfoText;
    /**
     * Stays null in ad-free mode, which turns startTagLoad and cancelTagLoad into no-ops and
     * leaves the tag cloud unfilled.
     */
    private TagLoadTask tagLoadTask;
    /**
     * Built once in onCreate; onBackPressed and onDestroy use it without a null check, so it must
     * exist before either can run.
     */
    private AlertDialog exitDialog;
    /**
     * True only when the intent carried inference_should_have_a_result, which startForResult sets;
     * it decides whether sendResult returns a result to the caller instead of opening the next
     * screen.
     */
    private boolean shouldHaveResult = false;

    public InferenceActivity() {
        super(R.layout.activity_inner_inference);
    }

    /**
     * Runs the inference again for an older history entry.
     *
     * @param callingActivity
     *         Activity that starts the rerun.
     * @param historyToBeRunAgain
     *         Timestamp of the history entry that shall be run again.
     */
    public static void startRerun(BaseActivity callingActivity, long historyToBeRunAgain) {
        // The rerun is counted for a logged-in user before the activity starts, so it is counted
        // even if the rerun later fails or is cancelled.
        Preconditions.checkNotNull(callingActivity, "Can not start the InferenceActivity without "
                                                 + "a given callingActivity.");
        Logger.info(TAG, "Rerunning an older history entry.");

        final AuthSession session = AuthSession.getCurrent();
        if (session != null) {
            session.getStatistics().countRerun(callingActivity);
        }

        Intent intent = new Intent(callingActivity, InferenceActivity.class);
        // No history entry timestamp is set here, so onCreate passes 0 for it to the fragment and
        // only the rerun flag and the original timestamp describe the run.
        intent.putExtra("com.quarinex.horsescanner.EXTRA_RERUN", true);
        intent.putExtra("com.quarinex.horsescanner.EXTRA_RERUN_ORIGINAL_TIMESTAMP", historyToBeRunAgain);
        callingActivity.startActivity(intent);
    }


    /**
     * Books statistics and points only for a non-rerun scan with a logged-in user; otherwise it
     * only logs why nothing was counted. Achievements are saved before the session, and both saves
     * happen only in the counting branch.
     */
    private void saveStats(ClassificationResult2 result) {
        Preconditions.checkNotNull(result, "The given result must not be null");
        AuthSession session = AuthSession.getCurrent();
        if (session != null) {
            if (!inferenceFragment.isRerun()) {
                // This run is not a repetition of an old history entry
                // It's a 'regular' run

                Logger.info(TAG, "Saving stats.");
                session.getStatistics().countScan(this);

                if (!result.isNothing()) {
                    session.getStatistics().countRecognitions(this,
                            result.getNumberOfRecognitions(),
                            result.getBestGuess().getBreed());

                    if (result.getBestGuess().isHuman()) {
                        session.getStatistics().countHumanScan(this);
                    }
                }

                // Record the scanned breeds for this user
                if (result.getBestGuess().isHuman()) {
                    // If its a human, only add the human class to the scanned breeds.
                    session.getStatistics().addScannedBreed(result.getBestGuess().getBreedKey());
                } else {
                    // Counting the collection size before and after the loop gives the number of
                    // breeds added by this run, which drives the points and the dialog below.
                    final int amountOfScannedBreedsBeforeCurrentRun = session.getStatistics().getScannedBreeds().size();
                    for (ClassificationRecognition rec : result.getRecognitions()) {
                        // A recognition is kept when it is open-world or has a confidence of at
                        // least 0.2. Example: closed-world A at 0.5, closed-world B at 0.1 and
                        // open-world C at 0.05 keep A and C, and B is only logged.
                        if (rec.isOpenWorldClass() || rec.getConfidence() >= 0.2) {
                            session.getStatistics().addScannedBreed(rec.getBreedKey());
                        } else {
                            // The rule is: Even open-world-class rec. should be included,
                            // but if not, then the rec. should be at least better than the
                            // minimum required confidence so that the breed gets also added
                            // to the log.
                            Logger.warn(TAG, "Not logging the " + rec.getBreedKey() + ", "
                                                  + "because the confidence of " + rec.getConfidence() +
                                                  " is less than " + 0.2);
                        }
                    }
                    final int numberOfScannedBreedsAfterCurrentRun = session.getStatistics().getScannedBreeds().size();
                    final int numberOfNewlyScannedBreeds = numberOfScannedBreedsAfterCurrentRun - amountOfScannedBreedsBeforeCurrentRun;
                    if (numberOfNewlyScannedBreeds > 0) {
                        // The user has scanned new breeds for the first time
                        Logger.info(TAG, "The user has scanned " + numberOfNewlyScannedBreeds + " " +
                                              "new closed-world breeds for the first time.");

                        // Reward the user with points:
                        final int pointsForEachNewlyScannedClosedBreed = 50;
                        // Each newly added breed is worth 50 points, so three new breeds add 150.
                        session.getAchievements().addPoints(
                                numberOfNewlyScannedBreeds * pointsForEachNewlyScannedClosedBreed);

                        // If the user is eligible for an achievement, show the corresponding dialog:
                        final Achievement scanFirstClosedAchv = session.getAchievements().getAll().get("scanFirstClosed");
                        // The dialog appears whenever this run added breeds and the
                        // "scanFirstClosed" achievement exists and is unlocked; a missing entry
                        // shows nothing.
                        final boolean scanFirstClosedAchvIsUnlocked = scanFirstClosedAchv != null && scanFirstClosedAchv.isUnlocked();
                        if (scanFirstClosedAchvIsUnlocked) {
                            // The scanFirstClosedAchv is not null and unlocked => We have
                            // to show an dialog to inform the user:
                            final AchievementUnlockedDialog dialog = new AchievementUnlockedDialog(scanFirstClosedAchv,
                                    numberOfNewlyScannedBreeds * pointsForEachNewlyScannedClosedBreed);
                            RewardDialogs.getInstance().show(this, dialog, false);
                        }
                    }
                }

                // Luanch a 5 points reward for if the user has scanned an human or a closed-world breed:
                final int rewardForScanningHumanOrClosedWorldBreed = 5;
                // The two 5-point checks are independent, so a best guess that is both human and
                // closed-world earns 10 points.
                if (result.getBestGuess().isHuman()) {
                    session.getAchievements().addPoints(rewardForScanningHumanOrClosedWorldBreed);

                }

                if (result.getBestGuess().isClosedWorldClass()) {
                    session.getAchievements().addPoints(rewardForScanningHumanOrClosedWorldBreed);
                }

                session.getAchievements().save(this, true, false, true);

                session.save();
            } else {
                Logger.warn(TAG, "The current run is not used for the stats, because it's a rerun of an old history entry.");
            }
        } else {
            Logger.error(TAG, "The current run is not used for the stats, because no " +
                                  "logged-in user is available.");
        }
    }


    /* Calling Activity needs to implement onActivityResult. */
    public static void startForResult(Activity from, HistoryEntry historyEntry, NavigationSection mainSection, int responseTag) {
        // historyEntry must not be null because its timestamp is read at once; mainSection is
        // optional and only adds the navigation item when given.
        Intent i = new Intent(from, InferenceActivity.class);
        i.putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", historyEntry.getTimestamp());
        i.putExtra("inference_should_have_a_result", true);
        if (mainSection != null) {
            i.putExtra("com.quarinex.horsescanner.BOTTOM_NAVIGATION_ITEM", mainSection.viewId);
        }
        from.startActivityForResult(i, responseTag);
    }

    public static HistoryEntry getHistoryEntryFromIntent(Intent intent) {
        // Reads the key that sendResult writes; the default of -1 and any other negative value
        // mean the intent has no result, and null is returned.
        long timestamp = intent.getLongExtra("inference_result", -1);
        if (timestamp < 0) {
            return null;
        }
        return HistoryRepository.getInstance().getEntry(timestamp);
    }



    private void createExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        dialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes cancels the inference with USER as the reason; No has an empty
                        // handler, so the dialog just closes and the inference keeps running.
                        inferenceFragment.cancel(InferenceFragment.CancelReason.USER);
                    }
                });
        dialog.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setMessage(R.string.really_wanna_cancel_inference).setTitle(R.string.attention);
        exitDialog = dialog.create();
    }


    /**
     * Requires the current entry to hold a result and throws IllegalStateException otherwise.
     * Statistics are saved before any navigation, and every branch calls finish, so this screen
     * never stays behind the next one.
     */
    public void sendResult() {
        if (!getCurrentEntry().hasResult()) {
            throw new IllegalStateException("Can't send result, because the associated " +
                                                    "history entry does not provide a result (yet).");
        }

        saveStats(getCurrentEntry().getResult());

        if (!shouldHaveResult) {
            if(getCurrentEntry().getResult().isNothing()) {
                // Nothing has been recognized
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("com.quarinex.horsescanner.EXTRA_EMPTY_RESULT_FOR_HISTORY_ENTRY_TIMESTAMP", getCurrentEntry().getTimestamp());
                startActivity(intent);
                finish();
            } else {
                // Show the result
                Intent intent = new Intent(this, ResultActivity.class);
                intent.putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", getCurrentEntry().getTimestamp());
                startActivity(intent);
                finish();
            }
        } else {
            // the result is available under InferenceActivity.getHistoryEntryFromIntent(Intent intent)
            Intent returnIntent = new Intent();
            // The timestamp is stored under inference_result, which getHistoryEntryFromIntent
            // reads back, and RESULT_OK replaces the RESULT_CANCELED preset in onCreate.
            returnIntent.putExtra("inference_result", getCurrentEntry().getTimestamp());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    private HistoryEntry getCurrentEntry() {
        return inferenceFragment.getHistoryEntry();
    }

    /** Extra time (ms) the result screen needs before it is shown; nothing is celebrated here. */
    public long prepareResultScreen() {
        return 0L;
    }

    public void onImagesSaved(boolean success) {
        Logger.info(TAG, "The images of the current entry have been saved: " + success);
    }


    public void showSlowInfo() {
        // Acts only while the entry has no result; the tag cloud is hidden and the text shows a
        // camera icon on its left side.
        if (getCurrentEntry().getResult() == null) {
            tagCloudView.setVisibility(View.GONE);

            slowInfoText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_videocam_primary_24dp, 0, 0, 0);

            slowInfoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public SpannableString getLoadingText() {
        String messageString = getString(R.string.please_wait);
        SpannableString spannableString = new SpannableString(messageString);
        // The bold span covers the whole string, from index 0 to its length.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    protected void initAds() {
        // Ad-free users skip the base class ad setup entirely.
        if (!AdsState.getInstance().isAdFree()) {
            super.initAds();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both views are looked up before startTagLoad, because executeOnExecutor runs
        // onPreExecute at once on this thread and that method uses tagCloudView.
        slowInfoText = findViewById(R.id.txtInfoSlow);
        tagCloudView = findViewById(R.id.tagCloud);

        if (AdsState.getInstance().isAdFree()) {
            tagLoadTask = null;
        } else {
            tagLoadTask = new TagLoadTask();
        }
        startTagLoad();

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment added by an earlier instance is found under this tag and
        // keeps its state, so the intent extras are not applied to it again.
        inferenceFragment = (InferenceFragment) fm.findFragmentByTag("com.quarinex.horsescanner.TAG_FRAGMENT_INFERENCE");

        // Read on every creation, so a recreated activity still answers the caller that started it
        // for a result.
        shouldHaveResult = getIntent().getBooleanExtra("inference_should_have_a_result", false);
        if (shouldHaveResult) {
            // The caller gets an answer on every ending: a cancel leaves this one, sendResult replaces it.
            setResult(RESULT_CANCELED, new Intent());
        }

        if (inferenceFragment == null) {
            Logger.debug(TAG, "Creating new fragment");
            // create the fragment and data the first time
            inferenceFragment = new InferenceFragment();

            Intent callingIntent = getIntent();

            boolean rerun = callingIntent.getBooleanExtra("com.quarinex.horsescanner.EXTRA_RERUN", false);
            // Missing extras default to false and 0, so the fragment always receives all three
            // arguments.
            long rerunOriginalTimestamp = callingIntent.getLongExtra("com.quarinex.horsescanner.EXTRA_RERUN_ORIGINAL_TIMESTAMP", 0);
            long timestamp = callingIntent.getLongExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", 0);

            Bundle args = new Bundle();

            args.putBoolean("com.quarinex.horsescanner.EXTRA_RERUN", rerun);
            args.putLong("com.quarinex.horsescanner.EXTRA_RERUN_ORIGINAL_TIMESTAMP", rerunOriginalTimestamp);
            args.putLong("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", timestamp);

            inferenceFragment.setArguments(args);
            // add the fragment
            fm.beginTransaction()
              .add(inferenceFragment, "com.quarinex.horsescanner.TAG_FRAGMENT_INFERENCE").commit();
        }

        // Created last, after the fragment reference is set, because its Yes button calls cancel
        // on that fragment.
        createExitDialog();
    }


    @Override
    protected void onDestroy() {
        Logger.info(TAG, "InferenceActivity ondestroy");

        // Cancelling the dialog before the activity is destroyed keeps its window from outliving
        // the activity.
        exitDialog.cancel();
        exitDialog = null;
        // A cancelled AsyncTask does not run onPostExecute, so the tag cloud of a destroyed
        // activity is not touched.
        cancelTagLoad();
        inferenceFragment = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.info(TAG, this.getClass().getName() + " onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, this.getClass().getName() + " onResume");
        super.onResume();
        // The navigation helper is refreshed on each resume, after the base class has resumed.
        getNavigationHelper().refresh();
    }

    public void cancelTagLoad() {
        if (tagLoadTask != null) {
            // Passing true interrupts the worker thread; doInBackground also checks isCancelled
            // after loading and then returns null without building an adapter.
            tagLoadTask.cancel(true);
        }
    }

    public void showErrorActivity(ClassificationFailed e) {
        Preconditions.checkNotNull(e, "In order to show the error activity, you need to " +
                                   "specify an exception != null");
        Logger.info(TAG, "Opening the inference error activity");
        Intent intent = new Intent(this, InferenceErrorActivity.class);
        // The exception is passed whole as an extra, and the entry's timestamp is sent too, so the
        // error screen knows which history entry failed.
        intent.putExtra("com.quarinex.horsescanner.EXTRA_CLASSIFICATION_FAILED_EXCEPTION",
                e);
        intent.putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", getCurrentEntry().getTimestamp());
        if (shouldHaveResult) {
            // The caller's result is set before finish, so a caller of startForResult receives
            // RESULT_CANCELED with the exception under inference_error.
            setResult(RESULT_CANCELED, new Intent().putExtra("inference_error", e));
        }
        startActivity(intent);
        finish();
    }

    public void showOutOfMemoryError() {
        Logger.error(TAG, "OutOfMemoryError occurred. Trying to inform the user.");
        final AlertDialog errorDialog = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog).create();
        errorDialog.setTitle(getString(R.string.out_of_memory_error));
        errorDialog.setMessage(getString(R.string.out_of_memory_error_description));
        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close_app)
                , new DialogInterface.OnClickListener() {
                    /**
                     * This method will be invoked when a button in the dialog is clicked.
                     *
                     * @param dialog The dialog that received the click.
                     * @param which  The button that was clicked (e.g.
                     *               {@link DialogInterface#BUTTON1}) or the position
                     *               of the item clicked.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only dismisses the dialog; the dismiss listener below handles
                        // every way of closing it.
                        dialog.dismiss();
                    }
                });
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            /**
             * This method will be invoked when the dialog is dismissed.
             *
             * @param dialog The dialog that was dismissed will be passed into the
             *               method.
             */
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.error(TAG, "Closing OutOfMemoryError dialog end closing the app.");
                // Throwing here on the UI thread ends the app with an OutOfMemoryError whichever
                // way the dialog is closed.
                throw new OutOfMemoryError("Closing OutOfMemoryError dialog end closing the app.");
            }
        });
        errorDialog.show();
    }

    public void startTagLoad() {
        if (tagLoadTask != null) {
            // An AsyncTask can be executed only once, so a second call on the same task throws
            // IllegalStateException; the thread pool executor lets it run beside other tasks.
            tagLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public Integer getThemeStyle() {
        return R.style.AppThemeGray;
    }

    @Override
    protected int getOuterLayoutResId() {
        return R.layout.activity_outer_base_rd2020;
    }

    @Override
    protected AdConfig createAdController() {
        return new AdConfig(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    @Override
    public void onBackPressed() {
        // Back presses only open the confirmation dialog; leaving the screen goes through the
        // fragment's cancellation or callSuperOnBackPressed.
        exitDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Goes back without showing the exit dialog.
     */
    public void callSuperOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the breeds for the tag cloud in a background thread.
     */
    private class TagLoadTask
            extends AsyncTask<Void, Void, BreedTagAdapter> {

        @Override
        protected BreedTagAdapter doInBackground(Void... params) {
            ArrayList<Breed> breeds;
            // The app setting picks either the full breed list or the default subset for the
            // cloud.
            if (AppSettings.getInstance().isShowAllBreeds()) {
                breeds = BreedRepository.getInstance().getAllBreeds();
            } else {
                breeds = BreedRepository.getInstance().getDefaultBreeds();
            }
            if (isCancelled()) {
                return null;
            }
            return new BreedTagAdapter(breeds);
        }

        @Override
        protected void onPostExecute(BreedTagAdapter breedTagAdapter) {
            // Runs on the UI thread after loading, stores the adapter and makes the cloud visible
            // again after onPreExecute hid it.
            adapter = breedTagAdapter;
            tagCloudView.setAdapter(adapter);
            tagCloudView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            tagCloudView.setVisibility(View.INVISIBLE);
        }
    }


}
