/*
 * Builds and runs a pipe-turning puzzle: a random aqueduct is laid out on a grid of up to 55 image
 * views, the player taps pieces to turn them, and once every pipe shows its required angle an
 * animal picture walks along the path to its home. onCreateView binds the views and calls
 * getScale, which waits until the root view has a height, sizes the grid and calls
 * SetAqueductDetails. That method fills the per-slot arrays and places each piece through
 * LoadImage, which takes slots in order through UsedDetails. onClick turns a piece, compares
 * currentRotation with correctRotation and starts AnimateAnimal, which steps through
 * animationCoordinates. Every third finished walk shows an interstitial ad loaded by LoadAds, or
 * else a one-time invite message.
 */
package org.torrolia.www.adventure;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

/**
 * Acts as the one click listener for the 55 grid views, the settings and refresh buttons and the
 * four difficulty buttons in the settings dialog; onClick tells them apart by view id.
 */
public class AqueductFragment extends Fragment implements View.OnClickListener {
    /**
     * Slot i is the view with id AqueductButtonsIDs[i]. Slot 0 is always the animal, because
     * reservoir 0 is the first piece SetAqueductDetails loads, and the last used slot is always
     * the home.
     */
    private ImageView[] AqueductButtons = new ImageView[55];
    /**
     * Its length of 55 bounds every slot loop and sizes animationCoordinates. A row never uses
     * more slots than it has cells, so 11 landscape columns of 5 cells or 9 portrait rows of 6
     * cells (54) fit.
     */
    private int[] AqueductButtonsIDs = new int[]{
            R.id.AqueductDetail1, R.id.AqueductDetail2, R.id.AqueductDetail3,
            R.id.AqueductDetail4, R.id.AqueductDetail5, R.id.AqueductDetail6,
            R.id.AqueductDetail7, R.id.AqueductDetail8, R.id.AqueductDetail9,
            R.id.AqueductDetail10, R.id.AqueductDetail11, R.id.AqueductDetail12,
            R.id.AqueductDetail13, R.id.AqueductDetail14, R.id.AqueductDetail15,
            R.id.AqueductDetail16, R.id.AqueductDetail17, R.id.AqueductDetail18,
            R.id.AqueductDetail19, R.id.AqueductDetail20, R.id.AqueductDetail21,
            R.id.AqueductDetail22, R.id.AqueductDetail23, R.id.AqueductDetail24,
            R.id.AqueductDetail25, R.id.AqueductDetail26, R.id.AqueductDetail27,
            R.id.AqueductDetail28, R.id.AqueductDetail29, R.id.AqueductDetail30,
            R.id.AqueductDetail31, R.id.AqueductDetail32, R.id.AqueductDetail33,
            R.id.AqueductDetail34, R.id.AqueductDetail35, R.id.AqueductDetail36,
            R.id.AqueductDetail37, R.id.AqueductDetail38, R.id.AqueductDetail39,
            R.id.AqueductDetail40, R.id.AqueductDetail41, R.id.AqueductDetail42,
            R.id.AqueductDetail43, R.id.AqueductDetail44, R.id.AqueductDetail45,
            R.id.AqueductDetail46, R.id.AqueductDetail47, R.id.AqueductDetail48,
            R.id.AqueductDetail49, R.id.AqueductDetail50, R.id.AqueductDetail51,
            R.id.AqueductDetail52, R.id.AqueductDetail53, R.id.AqueductDetail54,
            R.id.AqueductDetail55
    };
    /**
     * Number of reservoirs, that is grid rows in portrait or columns in landscape; the layout code
     * handles 5, 7, 9 and 11. The cross-wise width is 3, 4, 5 or 6 cells, with 11 using 5 in
     * landscape and 6 in portrait.
     */
    private int difficulty = 9;
    /**
     * Index of the next free slot. LoadImage writes to this slot and then increments it, so
     * callers set detailType, correctRotation and currentRotation at UsedDetails just before each
     * LoadImage call. After a build it equals the number of pieces placed.
     */
    private int UsedDetails;
    /**
     * Finished walks since the last ad attempt; reset to 0 on the third.
     */
    private int CorrectAqueductCounter = 0;
    /**
     * Edge length in pixels of one square cell, set by getScale before any piece is placed; every
     * margin is a multiple of it.
     */
    private int BlockSize;
    /**
     * Cross-wise cell index of each reservoir, one entry per row or column, sized for the largest
     * difficulty of 11. Building reservoir r reads entry r-1, so entries are filled strictly in
     * order.
     */
    private int[] coordinates = new int[11];
    /**
     * Angle each slot must show to count as solved: 0, 90, 180 or 270, with 999 for unused slots.
     * Trees get 0 here and 0 in currentRotation, so they always pass the check.
     */
    private int[] correctRotation = new int[55];
    /**
     * Angle each slot shows now. onClick keeps it in 0..270 even though the view's own rotation
     * keeps growing.
     */
    private int[] currentRotation = new int[55];
    /**
     * Kind of each slot: 0 animal or home, 1 straight road, 2 corner, 3 tree, 999 unused. Only
     * kind 1 changes the solve check, which also accepts such a road turned by 180 degrees.
     */
    private int[] detailType = new int[55];
    /**
     * Cells the animal visits in walk order, as {x margin, y margin} pairs equal to the margins
     * used to place each cell. Entry 0 is the animal's own cell.
     */
    private int[][] animationCoordinates = new int[AqueductButtonsIDs.length][2];
    private int animationCounter;
    /**
     * Index of the next walk step. SetAqueductDetails resets it to 1, and onClick reads the value
     * 1 as "this board's walk has not started".
     */
    private int currentAnimationCounter;
    /**
     * Shows the instruction text or the solved text.
     */
    private TextView ResultText;
    /**
     * Kept so that a difficulty choice in onClick can dismiss the settings dialog.
     */
    private AlertDialog dialog;
    /**
     * Null until a load succeeds and again after a failed load; AnimateAnimal takes the invite
     * path while it is null.
     */
    private InterstitialAd mInterstitialAd;
    private View rootView;
    /**
     * Container the pieces are constrained into; getScale resizes it to the grid.
     */
    private ConstraintLayout WholeContainer;
    /**
     * Keeps the invite message to at most one showing per fragment instance.
     */
    private boolean InviteSent = false;

    /**
     * Moves the animal in slot 0 to the cell at currentAnimationCounter over 200 ms, and its end
     * action calls this method for the next entry, so the walk is a chain of animations, not a
     * loop. Cancelling the animation, as the refresh button does, ends the chain, because
     * ViewPropertyAnimator does not run an end action on cancel.
     */
    private void AnimateAnimal() {
        // Each step checks again, so a chain that outlives the fragment's attachment stops at its
        // next step.
        if (getContext() != null && isAdded()) {
            AqueductButtons[0].animate()
                    .x(animationCoordinates[currentAnimationCounter][0])
                    .y(animationCoordinates[currentAnimationCounter][1])
                    .setDuration(200)
                    .withEndAction(() -> {
                        currentAnimationCounter++;
                        // The walk starts at entry 1 because entry 0 is the animal's own cell. It
                        // ends on the last entry, the home.
                        if (currentAnimationCounter < animationCounter) {
                            AnimateAnimal();
                        } else {
                            // Only the step onto the final entry, the home cell, reaches this
                            // count.
                            CorrectAqueductCounter++;
                            // every third solved aqueduct shows an interstitial ad
                            if (CorrectAqueductCounter == 3) {
                                CorrectAqueductCounter = 0;
                                // With no ad ready, a new load starts for the next time and the
                                // invite message is shown instead.
                                if (mInterstitialAd != null) {
                                    // The shown ad stays in mInterstitialAd; the dismiss callback
                                    // set in LoadAds starts a new load, which replaces it on
                                    // success or sets it to null on failure.
                                    mInterstitialAd.show(getActivity());
                                } else {
                                    LoadAds();
                                    if (!InviteSent) {
                                        InviteSent = true;
                                        // The host activity is cast to MainActivity to reach
                                        // ShowMessage.
                                        MainActivity activity = (MainActivity) getActivity();
                                        if (activity != null) {
                                            activity.ShowMessage("invite_text");
                                        }
                                    }
                                }
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Initializes Google Mobile Ads and requests one interstitial. The result arrives later
     * through the callback, so mInterstitialAd stays null until the load finishes.
     */
    private void LoadAds() {
        if (getActivity() != null) {
            MobileAds.initialize(getActivity(), initializationStatus -> {
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    // Each dismissed ad starts the next load, so a new ad can be ready for the
                    // next third walk.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            LoadAds();
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Null sends AnimateAnimal down the reload-and-invite path.
                    mInterstitialAd = null;
                }
            });
        }
    }

    // DetailType: 1 = animal, 2 = home, 3 = tree, anything else is a drawable resource of a rotatable piece
    private void LoadImage(int DetailType, int x_axis, int y_axis) {
        // Places the view of slot UsedDetails at margins (x_axis, y_axis) from the container's
        // start and top, sizes it to one cell, sets its picture and uses up the slot. Android
        // resource ids are far larger than 3, so a drawable id passed as DetailType always reaches
        // the last image branch.
        if (getContext() != null && isAdded()) {
            Random rand = new Random();
            ConstraintSet mConstraintSet = new ConstraintSet();
            try {
                // The margins are multiples of BlockSize, so a cell at grid column c and row r
                // gets margins c * BlockSize and r * BlockSize.
                mConstraintSet.connect(AqueductButtonsIDs[UsedDetails], ConstraintSet.START, R.id.WholeContainer, ConstraintSet.START, x_axis);
                mConstraintSet.connect(AqueductButtonsIDs[UsedDetails], ConstraintSet.TOP, R.id.WholeContainer, ConstraintSet.TOP, y_axis);
                mConstraintSet.constrainHeight(AqueductButtonsIDs[UsedDetails], BlockSize);
                mConstraintSet.constrainWidth(AqueductButtonsIDs[UsedDetails], BlockSize);
                mConstraintSet.applyTo(WholeContainer);

                if (DetailType == 1) {
                    String ImageURL = "";
                    // The animal is one of five asset pictures picked at random and loaded through
                    // Glide from its asset URI.
                    switch (rand.nextInt(5)) {
                        case 0:
                            ImageURL = "file:///android_asset/animals/animal28.webp";
                            break;
                        case 1:
                            ImageURL = "file:///android_asset/animals/animal29.webp";
                            break;
                        case 2:
                            ImageURL = "file:///android_asset/animals/animal57.webp";
                            break;
                        case 3:
                            ImageURL = "file:///android_asset/animals/animal61.webp";
                            break;
                        case 4:
                            ImageURL = "file:///android_asset/animals/animal71.webp";
                            break;
                    }
                    Glide.with(this).load(Uri.parse(ImageURL)).into(AqueductButtons[UsedDetails]);
                } else if (DetailType == 2) {
                    AqueductButtons[UsedDetails].setImageResource(R.drawable.aqueduct_home);
                } else if (DetailType == 3) {
                    // Trees pick one of five drawables at random and are never turned.
                    switch (rand.nextInt(5)) {
                        case 0:
                            AqueductButtons[UsedDetails].setImageResource(R.drawable.aqueduct_tree_1);
                            break;
                        case 1:
                            AqueductButtons[UsedDetails].setImageResource(R.drawable.aqueduct_tree_2);
                            break;
                        case 2:
                            AqueductButtons[UsedDetails].setImageResource(R.drawable.aqueduct_tree_3);
                            break;
                        case 3:
                            AqueductButtons[UsedDetails].setImageResource(R.drawable.aqueduct_tree_4);
                            break;
                        case 4:
                            AqueductButtons[UsedDetails].setImageResource(R.drawable.aqueduct_tree_5);
                            break;
                    }
                } else {
                    // Rotatable piece: DetailType is the drawable id of a road or a corner.
                    AqueductButtons[UsedDetails].setImageResource(DetailType);
                }
                // "999" marks pieces that cannot be rotated
                if (DetailType == 1 || DetailType == 2 || DetailType == 3) {
                    AqueductButtons[UsedDetails].setContentDescription("999");
                } else {
                    // A rotatable piece stores its own slot index as content description; onClick
                    // parses it to find the slot's rotation entries.
                    AqueductButtons[UsedDetails].setContentDescription(String.valueOf(UsedDetails));
                    // Random start angle of 0, 90, 180 or 270. currentRotation gets the same
                    // value, so the solve check sees what the view shows.
                    int angle = rand.nextInt(4) * 90;
                    currentRotation[UsedDetails] = angle;
                    AqueductButtons[UsedDetails].animate().rotation(angle).start();
                }
                AqueductButtons[UsedDetails].requestLayout();
                AqueductButtons[UsedDetails].setVisibility(View.VISIBLE);
                // Incremented last, so every write above goes to the same slot.
                UsedDetails++;
            } catch (NullPointerException e) {
                // A null view or container schedules a full rebuild after 500 ms.
                // SetAqueductDetails starts by hiding every slot and resetting UsedDetails, so
                // views placed before the failure do not stay visible.
                new Handler().postDelayed(() -> {
                    SetAqueductDetails();
                }, 500);
            }
        }
    }

    // Places one reservoir per row (column in landscape) and connects neighbouring reservoirs with pipe pieces and trees
    private void SetAqueductDetails() {
        // Builds one random board. Reservoir r sits in row r (column in landscape) at cross-wise
        // cell coordinates[r]; the path drops into the next row at the previous reservoir's cell
        // and runs sideways to the new one. Pieces fill slots in walk order with trees mixed in,
        // and each pipe cell is added to animationCoordinates.
        int OrientationMode = getResources().getConfiguration().orientation;
        int TempLoop;
        // Every slot is cleared, not only those the last board used, so a smaller board leaves no
        // old pieces visible.
        for (TempLoop = 0; TempLoop < AqueductButtonsIDs.length; TempLoop++) {
            AqueductButtons[TempLoop].setContentDescription("0");
            AqueductButtons[TempLoop].setVisibility(View.GONE);
            correctRotation[TempLoop] = 999;
            currentRotation[TempLoop] = 999;
            animationCoordinates[TempLoop][0] = 0;
            animationCoordinates[TempLoop][1] = 0;
            detailType[TempLoop] = 999;
        }

        UsedDetails = 0;
        animationCounter = 0;
        // Step 1 is the first cell after the animal's, and the value 1 also tells onClick that
        // this board's walk has not started.
        currentAnimationCounter = 1;
        for (int ReservoirCounter = 0; ReservoirCounter < difficulty; ReservoirCounter++) {
            // Portrait with 11 reservoirs stops after 9 rows, matching getScale's BlockSize of
            // MinimalHeight / 9; reservoir 8 then counts as the last reservoir in the checks
            // below.
            if (ReservoirCounter < 9 || (difficulty == 11 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                Random random = new Random();
                // The first reservoir sits on one edge, picked at random: cell 0 or the highest
                // cross-wise index (2, 3, 4, or 5 in portrait with 11).
                if (ReservoirCounter == 0) {
                    if (random.nextInt(2) == 0) {
                        coordinates[0] = 0;
                    } else {
                        if (difficulty == 5) {
                            coordinates[0] = 2;
                        } else if (difficulty == 7) {
                            coordinates[0] = 3;
                        } else if (difficulty == 9) {
                            coordinates[0] = 4;
                        } else if (difficulty == 11) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                coordinates[0] = 4;
                            } else {
                                coordinates[0] = 5;
                            }
                        }
                    }
                } else if ((ReservoirCounter == (difficulty - 1)) || (ReservoirCounter == 8 && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && difficulty == 11))) {
                    // the last reservoir sits on the opposite side of the first one
                    if (coordinates[0] == 0) {
                        if (difficulty == 5) {
                            coordinates[ReservoirCounter] = 2;
                        } else if (difficulty == 7) {
                            coordinates[ReservoirCounter] = 3;
                        } else if (difficulty == 9) {
                            coordinates[ReservoirCounter] = 4;
                        } else if (difficulty == 11) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                coordinates[ReservoirCounter] = 4;
                            } else {
                                coordinates[ReservoirCounter] = 5;
                            }
                        }
                    } else
                        coordinates[ReservoirCounter] = 0;
                } else {
                    // Inner reservoirs take any cross-wise cell, bounded by the width; for example
                    // nextInt(4) gives 0..3 for difficulty 7.
                    if (difficulty == 5) {
                        coordinates[ReservoirCounter] = random.nextInt(3);
                    } else if (difficulty == 7) {
                        coordinates[ReservoirCounter] = random.nextInt(4);
                    } else if (difficulty == 9) {
                        coordinates[ReservoirCounter] = random.nextInt(5);
                    } else if (difficulty == 11) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            coordinates[ReservoirCounter] = random.nextInt(5);
                        } else {
                            coordinates[ReservoirCounter] = random.nextInt(6);
                        }
                    }
                }

                int ImageToLoad;
                int x_axis = 0;
                int y_axis = 0;

                // ImageToLoad is 1 for the animal, 2 for the home, otherwise a drawable id. The
                // reservoir's own cell is placed after this chain, at the end of the loop body.
                if (ReservoirCounter == 0) {
                    detailType[UsedDetails] = 0;
                    ImageToLoad = 1;
                } else if (((ReservoirCounter == (difficulty - 1)) || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && ReservoirCounter == 8 && difficulty == 11))
                        && coordinates[ReservoirCounter] == coordinates[ReservoirCounter - 1]) {
                    // The home lies straight on from the previous reservoir, so this row gets no
                    // sideways run and no trees.
                    ImageToLoad = 2;
                    detailType[UsedDetails] = 0;
                } else if (coordinates[ReservoirCounter] == coordinates[ReservoirCounter - 1]) {
                    detailType[UsedDetails] = 3;
                    correctRotation[UsedDetails] = 0;
                    currentRotation[UsedDetails] = 0;
                    // At cell 0 one tree goes at cell 1 or 2, picked at random.
                    if (coordinates[ReservoirCounter] == 0) {
                        if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                            x_axis = BlockSize * ReservoirCounter;
                            y_axis = BlockSize * (random.nextInt(2) + 1);
                        } else {
                            y_axis = BlockSize * ReservoirCounter;
                            x_axis = BlockSize * (random.nextInt(2) + 1);
                        }
                        LoadImage(3, x_axis, y_axis);
                    } else {
                        // At the far edge one tree goes one or two cells inward. In the middle one
                        // tree goes on each side; for example cell 2 of a width of 5 gets trees at
                        // 1 and 3.
                        if ((difficulty == 5 && coordinates[ReservoirCounter] == 2) || (difficulty == 7 && coordinates[ReservoirCounter] == 3)
                                || (difficulty == 9 && coordinates[ReservoirCounter] == 4) || (difficulty == 11 && coordinates[ReservoirCounter] == 4 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                || (difficulty == 11 && coordinates[ReservoirCounter] == 5 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter] - (random.nextInt(2) + 1));
                            } else {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter] - (random.nextInt(2) + 1));
                            }
                        } else {
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter] - 1);
                            } else {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter] - 1);
                            }
                            LoadImage(3, x_axis, y_axis);
                            detailType[UsedDetails] = 3;
                            correctRotation[UsedDetails] = 0;
                            currentRotation[UsedDetails] = 0;
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter] + 1);
                            } else {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter] + 1);
                            }
                        }
                        LoadImage(3, x_axis, y_axis);
                    }
                    // The road must show 0 in landscape and 90 in portrait, and the solve check
                    // also accepts 180 and 270 for it.
                    ImageToLoad = R.drawable.aqueduct_road;
                    detailType[UsedDetails] = 1;
                    if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        correctRotation[UsedDetails] = 0;
                    } else
                        correctRotation[UsedDetails] = 90;
                } else {
                    // Turning segment: the row gets a sideways run from the previous reservoir's
                    // cell toward this one, and the reservoir cell becomes a corner, or the home
                    // for the last reservoir. Both branches below replace the starting value of
                    // rotation.
                    int rotation = 90;
                    // Run toward lower cross-wise indexes.
                    if (coordinates[ReservoirCounter - 1] > coordinates[ReservoirCounter]) {
                        // Unless the previous reservoir is on the far edge, a tree fills the cell
                        // beyond it, on the side away from the run.
                        if ((difficulty == 5 && coordinates[ReservoirCounter - 1] < 2) || (difficulty == 7 && coordinates[ReservoirCounter - 1] < 3) || (difficulty == 9 && coordinates[ReservoirCounter - 1] < 4)
                                || (difficulty == 11 && (coordinates[ReservoirCounter - 1] < 4 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                                || (difficulty == 11 && (coordinates[ReservoirCounter - 1] < 5 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))) {
                            detailType[UsedDetails] = 3;
                            correctRotation[UsedDetails] = 0;
                            currentRotation[UsedDetails] = 0;
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter - 1] + 1);
                            } else {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter - 1] + 1);
                            }
                            LoadImage(3, x_axis, y_axis);
                        }
                        // Covers cells prev, prev-1, ..., cur+1. The first cell turns the path
                        // from the straight drop into the sideways run, so it is a corner, and the
                        // rest are roads. Example: prev 3 and cur 1 give a corner at 3 and a road
                        // at 2, then the reservoir at 1.
                        for (TempLoop = 0; TempLoop < (coordinates[ReservoirCounter - 1] - coordinates[ReservoirCounter]); TempLoop++) {
                            if (TempLoop == 0) {
                                detailType[UsedDetails] = 2;
                                correctRotation[UsedDetails] = 180;
                                ImageToLoad = R.drawable.aqueduct_corner;
                            } else {
                                detailType[UsedDetails] = 1;
                                if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                    correctRotation[UsedDetails] = 90;
                                } else
                                    correctRotation[UsedDetails] = 0;
                                ImageToLoad = R.drawable.aqueduct_road;
                            }
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter - 1] - TempLoop);
                            } else {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter - 1] - TempLoop);
                            }

                            // Run cells join the walk in the order the animal passes them.
                            animationCoordinates[animationCounter][0] = x_axis;
                            animationCoordinates[animationCounter][1] = y_axis;
                            animationCounter++;
                            LoadImage(ImageToLoad, x_axis, y_axis);

                        }
                        // Angle for the corner at the reservoir cell. For the last reservoir the
                        // value is stored with the home, whose slot the solve check never reads.
                        if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE)
                            rotation = (ReservoirCounter == (difficulty - 1)) ? 270 : 0;
                        else
                            rotation = ((ReservoirCounter == (difficulty - 1)) || (difficulty == 11 && ReservoirCounter == 8)) ? 180 : 0;
                    } else {
                        // Run toward higher cross-wise indexes; a tree goes on the cell before the
                        // previous reservoir unless that reservoir is at cell 0.
                        if (coordinates[ReservoirCounter - 1] > 0) {
                            detailType[UsedDetails] = 3;
                            correctRotation[UsedDetails] = 0;
                            currentRotation[UsedDetails] = 0;
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter - 1] - 1);
                            } else {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter - 1] - 1);
                            }
                            LoadImage(3, x_axis, y_axis);
                        }
                        for (TempLoop = 0; TempLoop < (coordinates[ReservoirCounter] - coordinates[ReservoirCounter - 1]); TempLoop++) {
                            if (TempLoop == 0) {
                                detailType[UsedDetails] = 2;
                                if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                    correctRotation[UsedDetails] = 90;
                                } else
                                    correctRotation[UsedDetails] = 270;
                                ImageToLoad = R.drawable.aqueduct_corner;
                            } else {
                                detailType[UsedDetails] = 1;
                                if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                    correctRotation[UsedDetails] = 90;
                                } else
                                    correctRotation[UsedDetails] = 0;
                                ImageToLoad = R.drawable.aqueduct_road;
                            }
                            // In this branch x_axis and y_axis swap roles in both orientations,
                            // and both the walk entry and the LoadImage call pass them in swapped
                            // order, so the first value is still the horizontal margin, as in the
                            // branch above.
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter - 1] + TempLoop);
                            } else {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter - 1] + TempLoop);
                            }

                            animationCoordinates[animationCounter][0] = y_axis;
                            animationCoordinates[animationCounter][1] = x_axis;
                            animationCounter++;
                            LoadImage(ImageToLoad, y_axis, x_axis);
                        }
                        if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE)
                            rotation = (ReservoirCounter == (difficulty - 1)) ? 90 : 270;
                        else
                            rotation = ((ReservoirCounter == (difficulty - 1)) || (difficulty == 11 && ReservoirCounter == 8)) ? 0 : 90;
                    }
                    // Every reservoir except the last, where reservoir 8 counts as last in
                    // portrait with 11, becomes a corner, with a tree beyond it on the side away
                    // from the run when there is room.
                    if (!((ReservoirCounter == (difficulty - 1)) || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && ReservoirCounter == 8 && difficulty == 11))) {
                        // Set in case a tree is loaded; when none is, the corner's assignment
                        // below replaces it in the same slot.
                        detailType[UsedDetails] = 3;
                        // After a run toward lower indexes the tree goes at cur-1 unless cur is 0;
                        // after a run toward higher indexes it goes at cur+1 unless cur is the far
                        // edge.
                        if (coordinates[ReservoirCounter] < coordinates[ReservoirCounter - 1] && coordinates[ReservoirCounter] > 0) {
                            correctRotation[UsedDetails] = 0;
                            currentRotation[UsedDetails] = 0;
                            if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                x_axis = BlockSize * ReservoirCounter;
                                y_axis = BlockSize * (coordinates[ReservoirCounter] - 1);
                            } else {
                                y_axis = BlockSize * ReservoirCounter;
                                x_axis = BlockSize * (coordinates[ReservoirCounter] - 1);
                            }
                            LoadImage(3, x_axis, y_axis);
                        } else if (coordinates[ReservoirCounter] > coordinates[ReservoirCounter - 1]) {
                            if ((difficulty == 5 && coordinates[ReservoirCounter] < 2) || (difficulty == 7 && coordinates[ReservoirCounter] < 3)
                                    || (difficulty == 9 && coordinates[ReservoirCounter] < 4) || (difficulty == 11 && coordinates[ReservoirCounter] < 4 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                    || (difficulty == 11 && coordinates[ReservoirCounter] < 5 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                                correctRotation[UsedDetails] = 0;
                                currentRotation[UsedDetails] = 0;
                                if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                                    x_axis = BlockSize * ReservoirCounter;
                                    y_axis = BlockSize * (coordinates[ReservoirCounter] + 1);
                                } else {
                                    y_axis = BlockSize * ReservoirCounter;
                                    x_axis = BlockSize * (coordinates[ReservoirCounter] + 1);
                                }

                                LoadImage(3, x_axis, y_axis);
                            }
                        }
                        detailType[UsedDetails] = 2;
                        ImageToLoad = R.drawable.aqueduct_corner;
                        correctRotation[UsedDetails] = rotation;
                    } else {

                        // The home takes the last slot; its rotation is stored, but the solve
                        // check in onClick stops before this slot.
                        detailType[UsedDetails] = 0;
                        ImageToLoad = 2;
                        correctRotation[UsedDetails] = rotation;
                    }
                }
                // The reservoir cell: its row index times BlockSize along the rows, its cross-wise
                // index times BlockSize across them. It is the last walk entry added for this row.
                if (OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                    x_axis = BlockSize * ReservoirCounter;
                    y_axis = BlockSize * coordinates[ReservoirCounter];
                } else {
                    y_axis = BlockSize * ReservoirCounter;
                    x_axis = BlockSize * coordinates[ReservoirCounter];
                }
                animationCoordinates[animationCounter][0] = x_axis;
                animationCoordinates[animationCounter][1] = y_axis;
                animationCounter++;
                LoadImage(ImageToLoad, x_axis, y_axis);
            }
        }
    }

    /**
     * Computes BlockSize from the measured root height, sizes WholeContainer to the grid and then
     * builds a new board. It must run before SetAqueductDetails, since every margin there uses
     * BlockSize.
     */
    private void getScale() {
        if (getContext()!=null && isAdded()) {
            int MinimalHeight;
            try {
                if (rootView.getHeight() == 0) {
                    // layout not measured yet, try again later
                    new Handler().postDelayed(() -> {
                        getScale();
                    }, 500);
                } else {
                    // Landscape: 70% of the height spans the cross-wise cells and the width spans
                    // all reservoirs. Example: height 1000 and difficulty 7 give MinimalHeight
                    // 700, BlockSize 175 and a container 1225 wide.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        MinimalHeight = (int) (rootView.getHeight() * 0.7);
                        if (difficulty == 5)
                            BlockSize = MinimalHeight / 3;
                        else if (difficulty == 7)
                            BlockSize = MinimalHeight / 4;
                        else if (difficulty == 9 || difficulty == 11)
                            BlockSize = MinimalHeight / 5;
                        WholeContainer.getLayoutParams().height = MinimalHeight;
                        WholeContainer.getLayoutParams().width = BlockSize * difficulty;
                    } else {
                        // Portrait: 80% of the height spans the rows (9 for difficulty 11,
                        // matching the 9 rows built) and the width spans the cross-wise cells.
                        // Example: height 1000 and difficulty 9 give MinimalHeight 800, BlockSize
                        // 88 and width 440.
                        MinimalHeight = (int) (rootView.getHeight() * 0.8);
                        BlockSize = (difficulty == 11) ? MinimalHeight / 9 : MinimalHeight / difficulty;
                        WholeContainer.getLayoutParams().height = MinimalHeight;
                        if (difficulty == 5)
                            WholeContainer.getLayoutParams().width = BlockSize * 3;
                        else if (difficulty == 7)
                            WholeContainer.getLayoutParams().width = BlockSize * 4;
                        else if (difficulty == 9)
                            WholeContainer.getLayoutParams().width = BlockSize * 5;
                        else if (difficulty == 11)
                            WholeContainer.getLayoutParams().width = BlockSize * 6;
                    }
                    // Runs on every successful measure, so refresh and difficulty changes both get
                    // a new random board.
                    SetAqueductDetails();
                }
            } catch (NullPointerException e) {
                // A null rootView or container leads to another try after 500 ms.
                new Handler().postDelayed(() -> {
                    getScale();
                }, 500);
            }
        }
    }

    /**
     * Inflates the difficulty dialog and routes its four buttons to onClick. The window background
     * is made transparent so only the layout's own background shows.
     */
    private void showSettingsDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        View layout = getLayoutInflater().inflate(R.layout.aqueduct_settings, null);
        builder.setView(layout);
        Button Easy = layout.findViewById(R.id.EasyGameButton);
        Easy.setOnClickListener(this);
        Button Medium = layout.findViewById(R.id.MediumGameButton);
        Medium.setOnClickListener(this);
        Button Hard = layout.findViewById(R.id.HardGameButton);
        Hard.setOnClickListener(this);
        Button VeryHard = layout.findViewById(R.id.VeryHardGameButton);
        VeryHard.setOnClickListener(this);
        dialog = builder.create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ShowGameSettings:
                showSettingsDialog(view);
                break;
            // Cancelling the animal's animation ends the walk chain before getScale builds a new
            // board.
            case R.id.RefreshButton:
                ResultText.setText(R.string.aqueduct_text);
                AqueductButtons[0].animate().cancel();
                getScale();
                break;
            case R.id.EasyGameButton:
            case R.id.MediumGameButton:
            case R.id.HardGameButton:
            case R.id.VeryHardGameButton:
                // The difficulty button's content description holds the reservoir count as digits;
                // a non-numeric value would make parseInt throw.
                difficulty = Integer.parseInt(view.getContentDescription().toString());
                ResultText.setText(R.string.aqueduct_text);
                getScale();
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.AqueductDetail1:
            case R.id.AqueductDetail2:
            case R.id.AqueductDetail3:
            case R.id.AqueductDetail4:
            case R.id.AqueductDetail5:
            case R.id.AqueductDetail6:
            case R.id.AqueductDetail7:
            case R.id.AqueductDetail8:
            case R.id.AqueductDetail9:
            case R.id.AqueductDetail10:
            case R.id.AqueductDetail11:
            case R.id.AqueductDetail12:
            case R.id.AqueductDetail13:
            case R.id.AqueductDetail14:
            case R.id.AqueductDetail15:
            case R.id.AqueductDetail16:
            case R.id.AqueductDetail17:
            case R.id.AqueductDetail18:
            case R.id.AqueductDetail19:
            case R.id.AqueductDetail20:
            case R.id.AqueductDetail21:
            case R.id.AqueductDetail22:
            case R.id.AqueductDetail23:
            case R.id.AqueductDetail24:
            case R.id.AqueductDetail25:
            case R.id.AqueductDetail26:
            case R.id.AqueductDetail27:
            case R.id.AqueductDetail28:
            case R.id.AqueductDetail29:
            case R.id.AqueductDetail30:
            case R.id.AqueductDetail31:
            case R.id.AqueductDetail32:
            case R.id.AqueductDetail33:
            case R.id.AqueductDetail34:
            case R.id.AqueductDetail35:
            case R.id.AqueductDetail36:
            case R.id.AqueductDetail37:
            case R.id.AqueductDetail38:
            case R.id.AqueductDetail39:
            case R.id.AqueductDetail40:
            case R.id.AqueductDetail41:
            case R.id.AqueductDetail42:
            case R.id.AqueductDetail43:
            case R.id.AqueductDetail44:
            case R.id.AqueductDetail45:
            case R.id.AqueductDetail46:
            case R.id.AqueductDetail47:
            case R.id.AqueductDetail48:
            case R.id.AqueductDetail49:
            case R.id.AqueductDetail50:
            case R.id.AqueductDetail51:
            case R.id.AqueductDetail52:
            case R.id.AqueductDetail53:
            case R.id.AqueductDetail54:
            case R.id.AqueductDetail55:
                // Fixed pieces carry "999" and rotatable pieces their slot index. "0" comes only
                // from the reset in SetAqueductDetails, and slot 0 is the fixed animal, so a
                // rotatable piece never has id 0.
                if (isAdded() && !view.getContentDescription().equals("999")) {
                    int id = Integer.parseInt(view.getContentDescription().toString());
                    if (id != 0) {
                        // currentRotation wraps from 270 back to 0, while the view's own rotation
                        // keeps adding 90, so a view at 360 has currentRotation 0.
                        if (currentRotation[id] == 270)
                            currentRotation[id] = 0;
                        else currentRotation[id] = currentRotation[id] + 90;
                        view.animate().rotation(view.getRotation() + 90).setDuration(100)
                                .withEndAction(() -> {
                                    // straight pieces (type 1) are also correct when turned by 180 degrees
                                    boolean correct = true;
                                    // Checks slots 1 to UsedDetails-2, leaving out the animal in
                                    // slot 0 and the home in the last slot; trees always pass
                                    // since both of their angles are 0. Example: a road that must
                                    // show 90 passes at 270 because 270 - 180 = 90, but a corner
                                    // must match exactly.
                                    for (int TempLoop = 1; TempLoop < UsedDetails - 1; TempLoop++) {
                                        if (currentRotation[TempLoop] != correctRotation[TempLoop] && !(detailType[TempLoop] == 1 && currentRotation[TempLoop] - 180 == correctRotation[TempLoop])) {
                                            correct = false;
                                            break;
                                        }
                                    }
                                    // A board is walked once; solving it again after the walk
                                    // has started leaves the animal where it is.
                                    if (correct && currentAnimationCounter == 1) {
                                        ResultText.setText(R.string.correct_aqueduct_text);
                                        // Raised above the pipe views so the walking animal is
                                        // drawn over them.
                                        AqueductButtons[0].bringToFront();
                                        AnimateAnimal();
                                    }
                                })
                                .start();
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds all 55 slot views to this listener, then starts an ad load and calls getScale.
        // getScale tries again every 500 ms until the root view has a height, so the first board
        // appears only after layout.
        rootView = inflater.inflate(R.layout.aqueduct_fragment, container, false);
        for (int AqueductButtonCount = 0; AqueductButtonCount < AqueductButtonsIDs.length; AqueductButtonCount++) {
            AqueductButtons[AqueductButtonCount] = rootView.findViewById(AqueductButtonsIDs[AqueductButtonCount]);
            AqueductButtons[AqueductButtonCount].setOnClickListener(this);
        }
        ImageButton ShowSettingsButton = rootView.findViewById(R.id.ShowGameSettings);
        ShowSettingsButton.setOnClickListener(this);

        ImageButton RefreshButton = rootView.findViewById(R.id.RefreshButton);
        RefreshButton.setOnClickListener(this);

        ResultText = rootView.findViewById(R.id.ResultText);
        WholeContainer = rootView.findViewById(R.id.WholeContainer);
        LoadAds();
        getScale();

        return rootView;
    }
}
