/*
 * Runs a cannon-shooting mini game inside a fragment: the player aims by dragging the cannon,
 * slides it with two hold buttons, charges shot strength by holding the fire button and releases
 * it to fire at a target that sweeps back and forth. On release the whole flight path is computed
 * into two coordinate lists. A runnable then steps the ball along them every 10 ms and tests it
 * against the fireball, the shield and the target, in that order. A settings dialog picks the
 * sweep speed and at most one of two modes: a moving shield that blocks shots, or a fight mode
 * where the target throws fireballs at the cannon. Repeating animations restart themselves from
 * their end actions, so cancelling an animation stops its loop and the reposition method restarts
 * it. One layout flag, set from orientation and screen size, picks the axis that every move and
 * aim rule uses.
 */
package org.torrolia.www.adventure;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

/**
 * Acts as the touch listener for the cannon, the fire button and the two move buttons, and as the
 * click listener for the settings icon, the instructions icon and the dialog's Save button; both
 * callbacks branch on the view id.
 */
public class ShotFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Replaced each time the dialog opens, and kept so SaveSettings can close it.
     */
    private AlertDialog dialog;
    private View rootView;
    /**
     * Milliseconds the target takes for one sweep from edge to edge; only 2000, 1500 and 1000 are
     * ever set, matching the three speed buttons.
     */
    private int TargetSpeed = 1500;
    /**
     * Shown together as correct/attempts: attempts rise on each release of the fire button,
     * correct shots only when the ball overlaps the target.
     */
    private int CorrectShotCounter = 0, ShotAttemptsCounter = 0;
    /**
     * CurrentShotTimeCounter indexes the precomputed path; StartVelocity grows while the fire
     * button is held and becomes the launch speed on release.
     */
    private int CurrentShotTimeCounter, StartVelocity;
    private MainActivity mainActivity;
    private ImageView Target, Shield, TargetBall, CannonBall, CannonBackground, CannonBoom, TargetBoom;
    /**
     * Holds "up"/"down" in the wide layout and "left"/"right" otherwise, naming the end the view
     * is moving toward; the animation methods read it for the destination and flip it when a sweep
     * ends.
     */
    private String TargetDirection, ShieldDirection;
    private SeekBar ShotStrength;
    /**
     * Coordinate where the drag on the cannon began: y in the wide layout, x otherwise. Move
     * events compare against it to pick the turning direction.
     */
    private float StartCannonMove;
    private TextView ResultText;
    private CheckBox ShowWallSelection, FightSelection;
    /**
     * ShotStarted blocks charging and firing while a ball is in flight; MoveStarted keeps a held
     * move button from restarting its slide; IsLandOrXLarge picks the vertical layout; InviteSent
     * limits the invite message to once per fragment instance.
     */
    private boolean ShowWallSelected = false, FightSelected = false, ShotStarted = false, MoveStarted = false, IsLandOrXLarge = false, InviteSent = false;
    /**
     * Precomputed ball positions, one pair per 0.3 time step, filled on release and walked by
     * ShotAnimationRunnable.
     */
    private ArrayList<Double> BoomCoordinatesX = new ArrayList<>(), BoomCoordinatesY = new ArrayList<>();
    private InterstitialAd mInterstitialAd;
    private ImageButton Cannon;
    /**
     * Each kind of timed work has its own handler, so one can be cleared without touching the
     * others; FightAnimationFunction clears everything posted on its handler.
     */
    private Handler ShotAnimationHandler = new Handler(), ShotStrengthHandler = new Handler(), FightAnimationHandler = new Handler();

    /**
     * Moves the ball one path step per run and posts itself again 10 ms later, so a path of n
     * points takes about 10n ms. Each collision test checks whether the box of the ball view
     * overlaps the box of an obstacle view.
     */
    private Runnable ShotAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted work can run after the fragment is detached; this check keeps it from
            // touching views and resources then.
            if(getContext() != null && isAdded()) {
                if (CurrentShotTimeCounter < BoomCoordinatesX.size()) {
                    CannonBall.setX(BoomCoordinatesX.get(CurrentShotTimeCounter).floatValue());
                    CannonBall.setY(BoomCoordinatesY.get(CurrentShotTimeCounter).floatValue());

                    // The fireball is tested first: in fight mode a ball that meets it is used up
                    // on it before anything behind it is tested.
                    if (FightSelected && CannonBall.getX() + CannonBall.getWidth() > TargetBall.getX() &&
                            CannonBall.getX() < TargetBall.getX() + TargetBall.getWidth() &&
                            CannonBall.getY() + CannonBall.getHeight() > TargetBall.getY() &&
                            CannonBall.getY() < TargetBall.getY() + TargetBall.getHeight()) {
                        // Cancelling drops the end actions that keep the target and fireball loops
                        // going; both loops are restarted once the explosion finishes.
                        Target.animate().cancel();
                        TargetBall.animate().cancel();
                        CannonBoom.setX(CannonBall.getX());
                        CannonBoom.setY(CannonBall.getY());
                        // The explosion grows to five times its size while fading in over 300 ms,
                        // then fades out over another 300 ms; the game state resets only after
                        // both steps.
                        CannonBoom.animate().alpha(1f).scaleX(5f).scaleY(5f).setDuration(300).
                                withEndAction(() ->
                                        CannonBoom.animate().alpha(0f).setDuration(300).
                                                withEndAction(() -> {
                                                    if(getContext() != null && isAdded()) {
                                                        // Scale is reset at once so the next explosion
                                                        // starts from normal size.
                                                        CannonBoom.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                                                        TargetBall.setVisibility(View.GONE);
                                                        // Parks the fireball at the left edge below the root
                                                        // view, out of sight until its next launch.
                                                        TargetBall.setX(0);
                                                        TargetBall.setY(rootView.getHeight());
                                                        CannonBall.setVisibility(View.GONE);
                                                        ShotStrength.setProgress(0);
                                                        ShotStarted = false;
                                                        // Jumps the target to one end and restarts its
                                                        // sweep, because its animation was cancelled above.
                                                        UpdateTargetAndShieldLocation();
                                                        // Restarts the fireball loop stopped by the cancel
                                                        // above; destroying a fireball scores nothing.
                                                        FightAnimationFunction();
                                                    }
                                                }).start()).start();
                        // Returning without reposting ends the flight; the explosion's end action
                        // clears ShotStarted so the next shot can be fired.
                        return;
                    } else if (ShowWallSelected && CannonBall.getX() + CannonBall.getWidth() > Shield.getX() &&
                            CannonBall.getX() < Shield.getX() + Shield.getWidth() &&
                            CannonBall.getY() + CannonBall.getHeight() > Shield.getY() &&
                            CannonBall.getY() < Shield.getY() + Shield.getHeight()) {
                        // The shield absorbs the shot: no point is counted and the ball stops
                        // here.
                        Target.animate().cancel();
                        Shield.animate().cancel();
                        CannonBoom.setX(CannonBall.getX());
                        CannonBoom.setY(CannonBall.getY());
                        CannonBoom.animate().alpha(1f).scaleX(5f).scaleY(5f).setDuration(300).
                                withEndAction(() ->
                                        CannonBoom.animate().alpha(0f).setDuration(300).
                                                withEndAction(() -> {
                                                    if(getContext() != null && isAdded()) {
                                                        CannonBoom.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                                                        CannonBall.setVisibility(View.GONE);
                                                        ShotStrength.setProgress(0);
                                                        ShotStarted = false;
                                                        UpdateTargetAndShieldLocation();
                                                    }
                                                }).start()).start();
                        return;
                    } else if (CannonBall.getX() + CannonBall.getWidth() > Target.getX() &&
                            CannonBall.getX() < Target.getX() + Target.getWidth() &&
                            CannonBall.getY() + CannonBall.getHeight() > Target.getY() &&
                            CannonBall.getY() < Target.getY() + Target.getHeight()) {
                        // A target hit also stops any moving shield or fireball, so the reposition
                        // below starts from a clean state.
                        Target.animate().cancel();
                        if (ShowWallSelected) {
                            Shield.animate().cancel();
                        } else if (FightSelected) {
                            // In fight mode a fireball still in the air is removed so it cannot
                            // strike the cannon after the hit.
                            TargetBall.animate().cancel();
                            TargetBall.setVisibility(View.GONE);
                            TargetBall.setX(0);
                            TargetBall.setY(rootView.getHeight());
                        }
                        CannonBoom.setX(CannonBall.getX());
                        CannonBoom.setY(CannonBall.getY());
                        CannonBoom.animate().alpha(1f).scaleX(5f).scaleY(5f).setDuration(300).
                                withEndAction(() ->
                                        CannonBoom.animate().alpha(0f).setDuration(300).
                                                withEndAction(() -> {
                                                    if(getContext() != null && isAdded()) {
                                                        CannonBoom.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                                                        CannonBall.setVisibility(View.GONE);
                                                        ShotStrength.setProgress(0);
                                                        ShotStarted = false;
                                                        UpdateTargetAndShieldLocation();
                                                        if (FightSelected)
                                                            FightAnimationFunction();
                                                        // Only this branch scores. Example: after 4 hits in
                                                        // 8 attempts, this hit makes the text show the label
                                                        // and then 5/8, and since 5 % 5 is 0 it triggers the
                                                        // ad step.
                                                        CorrectShotCounter++;
                                                        ResultText.setText(getResources().getString(R.string.shot_result_text) + " " + CorrectShotCounter + "/" + ShotAttemptsCounter);
                                                        if (CorrectShotCounter % 5 == 0) {
                                                            // A loaded ad is shown; otherwise a new load starts
                                                            // and the invite message appears, but only the first
                                                            // time this happens for this fragment instance.
                                                            if (mInterstitialAd != null)
                                                                mInterstitialAd.show(getActivity());
                                                            else {
                                                                LoadAds();
                                                                if (!InviteSent) {
                                                                    InviteSent = true;
                                                                    mainActivity.ShowMessage("invite_text");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }).start()).start();
                        return;
                    } else {
                        // No hit: advance to the next point and keep stepping while points remain.
                        CurrentShotTimeCounter++;
                        if (CurrentShotTimeCounter < BoomCoordinatesX.size()) {
                            ShotAnimationHandler.postDelayed(this, 10);
                            return;
                        }
                    }
                }
                // The path ran out without a hit because the ball left the screen, so the ball is
                // hidden and the next shot allowed.
                CannonBall.setVisibility(View.GONE);
                ShotStrength.setProgress(0);
                ShotStarted = false;
            }
        }
    };

    /**
     * Charges the strength bar while the fire button is held by adding 7 every 50 ms, and stops
     * once the value reaches 200 or more. Starting from 0 it goes 7, 14, …, 196, 203, so it stops
     * after 29 runs, about 1.4 s. The bar's look changes at 0, 70 and 140, all multiples of 7, so
     * each one is hit exactly. Releasing the button removes it earlier.
     */
    private Runnable ShotStrengthRunnable=new Runnable() {
        @Override
        public void run() {
            if (StartVelocity < 200) {
                if (StartVelocity == 0)
                    ShotStrength.setProgressDrawable(getResources().getDrawable(R.drawable.shot_strength_light));
                else if (StartVelocity == 70)
                    ShotStrength.setProgressDrawable(getResources().getDrawable(R.drawable.shot_strength_medium));
                else if (StartVelocity == 140)
                    ShotStrength.setProgressDrawable(getResources().getDrawable(R.drawable.shot_strength_strong));
                StartVelocity += 7;
                ShotStrength.setProgress(StartVelocity);
                ShotStrengthHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Drives fight mode's attack loop: a delayed launch, a flight to the cannon, and a hit check
     * where the flight ends.
     */
    private void FightAnimationFunction() {
        // Each fireball launches 2 s after this call. The end action calls it again while fight
        // mode is on, so the loop goes on until fight mode is off. A launch still pending is
        // dropped first, so a new call never starts a second loop beside it.
        FightAnimationHandler.removeCallbacksAndMessages(null);
        // Posting rather than running at once puts the 2 s pause before every launch, including
        // the first one after settings are saved.
        FightAnimationHandler.postDelayed(() -> {
            if(getContext() != null && isAdded()) {
                try {
                    // The launch point follows the target's current spot, shifted down by _10sdp
                    // in the wide layout and right by _22sdp otherwise.
                    if(IsLandOrXLarge) {
                        TargetBall.setX(Target.getX());
                        TargetBall.setY(Target.getY() + getResources().getDimensionPixelSize(R.dimen._10sdp));
                    } else {
                        TargetBall.setX(Target.getX() + getResources().getDimensionPixelSize(R.dimen._22sdp));
                        TargetBall.setY(Target.getY());
                    }
                    TargetBall.setVisibility(View.VISIBLE);
                    // Aims at the cannon's centre as it is at launch time; the accelerate
                    // interpolator makes the fireball speed up over its 1500 ms flight, so a
                    // cannon that slides away in time is not hit.
                    TargetBall.animate().
                            x((Cannon.getX() + (Cannon.getWidth() / 2f))).y((Cannon.getY() + (Cannon.getHeight() / 2f))).
                            setInterpolator(new AccelerateInterpolator()).setDuration(1500).withEndAction(() -> {
                        if(getContext() != null && isAdded()) {
                            // The hit test runs only when the flight ends, comparing the
                            // fireball's final box with the cannon's box.
                            if (TargetBall.getX() + TargetBall.getWidth() > Cannon.getX() &&
                                    TargetBall.getX() < Cannon.getX() + Cannon.getWidth() &&
                                    TargetBall.getY() + TargetBall.getHeight() > Cannon.getY() &&
                                    TargetBall.getY() < Cannon.getY() + Cannon.getHeight()) {
                                // The cannon's slide, the target sweep and any shot in flight all
                                // stop; the ball is hidden with no explosion of its own.
                                Cannon.animate().cancel();
                                Target.animate().cancel();
                                // Removing the runnable ends a shot early; ShotStarted stays true
                                // until the explosion below finishes, so firing stays blocked
                                // until then.
                                ShotAnimationHandler.removeCallbacks(ShotAnimationRunnable);
                                CannonBall.setVisibility(View.GONE);
                                TargetBoom.setX(TargetBall.getX());
                                TargetBoom.setY(TargetBall.getY());
                                TargetBoom.animate().alpha(1f).scaleX(5f).scaleY(5f).setDuration(300).
                                        withEndAction(() ->
                                                TargetBoom.animate().alpha(0f).setDuration(300).
                                                        withEndAction(() -> {
                                                            if(getContext() != null && isAdded()) {
                                                                TargetBoom.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                                                                ShotStrength.setProgress(0);
                                                                ShotStarted = false;
                                                                UpdateTargetAndShieldLocation();
                                                            }
                                                        }).start()).start();
                            }
                            // Runs for a hit or a miss: the fireball is hidden and parked
                            // off-screen before the next round.
                            TargetBall.setVisibility(View.GONE);
                            TargetBall.setX(0);
                            TargetBall.setY(rootView.getHeight());
                            // The loop continues only while fight mode is on, and this is checked
                            // at the end of each flight.
                            if (FightSelected)
                                FightAnimationFunction();
                        }
                    }).start();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    /**
     * Requests one interstitial ad and keeps it in mInterstitialAd; a failed load leaves the field
     * null, which the scoring code treats as nothing to show.
     */
    private void LoadAds() {
        // Without an activity there is no context for the ads library, so nothing is loaded.
        if(getActivity() != null) {
            // Initialisation is requested on every call; the callback is empty, so the load below
            // does not wait for it.
            MobileAds.initialize(getActivity(), initializationStatus -> {
            });
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    mInterstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    // After the user closes the ad a fresh one is requested, so the next fifth hit
                    // has one ready.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            LoadAds();
                        }
                    });
                }
            });
        }
    }

    /**
     * Applies the dialog's choices, which the listeners already wrote to the flags: shield
     * visibility, target art in the wide layout, fresh start positions and the restarted loops.
     */
    private void SaveSettings() {
        if(getContext() != null && isAdded()) {
            // Cancelling first drops the running sweeps' end actions, so the restarts below do not
            // run beside them.
            Target.animate().cancel();
            Shield.animate().cancel();
            if (ShowWallSelected)
                Shield.setVisibility(View.VISIBLE);
            else
                Shield.setVisibility(View.GONE);
            if (IsLandOrXLarge) {
                    // Only the wide layout swaps the target art: fight mode loads the shot_dragon
                    // image through Glide at the _80sdp size with a cross-fade and no disk cache,
                    // otherwise the plain target is shown at _50sdp height.
                    if (FightSelected) {
                        Target.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._80sdp);
                        Glide.with(this).load(R.drawable.shot_dragon).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.NONE).
                                override(getResources().getDimensionPixelSize(R.dimen._80sdp)).into(Target);
                    } else {
                        Target.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._50sdp);
                        Target.setImageResource(R.drawable.shot_target);
                    }
                // A target heading down is put at the bottom and turned to head up, and one
                // heading up is put at the top to head down; the shield goes to the opposite end,
                // moving the opposite way.
                if (!TargetDirection.equals("up")) {
                    Target.setY(rootView.getHeight() - Target.getHeight());
                    TargetDirection = "up";
                    if (ShowWallSelected) {
                        Shield.setY(0);
                        ShieldDirection = "down";
                    }
                } else {
                    Target.setY(0);
                    TargetDirection = "down";
                    if (ShowWallSelected) {
                        Shield.setY(rootView.getHeight() - Shield.getHeight());
                        ShieldDirection = "up";
                    }
                }
            } else {
                // Same rule on the x axis: a target not heading right is put at the left edge
                // heading right, and the shield at the right edge heading left.
                if (!TargetDirection.equals("right")) {
                    Target.setX(0);
                    TargetDirection = "right";
                    if (ShowWallSelected) {
                        Shield.setX(rootView.getWidth() - Shield.getWidth());
                        ShieldDirection = "left";
                    }
                } else {
                    Target.setX(rootView.getWidth() - Target.getWidth());
                    TargetDirection = "left";
                    if (ShowWallSelected) {
                        Shield.setX(0);
                        ShieldDirection = "right";
                    }
                }
            }
            // Each loop checks its own mode flag when a sweep or flight ends, so turning a mode
            // off ends its loop after the current round.
            TargetAnimationFunction();
            if (ShowWallSelected)
                ShieldAnimationFunction();
            if (FightSelected)
                FightAnimationFunction();
            // The dialog closes only after the new settings are in place; a failed dismiss is only
            // logged.
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the point the cannon rotates around once it has been laid out; until then its height is
     * 0 and the method tries again every 500 ms.
     */
    private void SetCannonPivot() {
        if(getContext() != null && isAdded()) {
            try {
                if (Cannon.getHeight() == 0) {
                    new Handler().postDelayed(() -> SetCannonPivot(), 500);
                } else {
                    if (IsLandOrXLarge) {
                        // Pivot offsets are fixed dimensions for each layout; every rotation from
                        // dragging turns the cannon around this point.
                        Cannon.setPivotX(getResources().getDimensionPixelSize(R.dimen._31sdp));
                        Cannon.setPivotY(getResources().getDimensionPixelSize(R.dimen._23sdp));
                    } else {
                        Cannon.setPivotX(getResources().getDimensionPixelSize(R.dimen._30sdp));
                        Cannon.setPivotY(getResources().getDimensionPixelSize(R.dimen._65sdp));
                    }
                    // The instructions message appears once the pivot is set, so it comes up as
                    // the game view starts.
                    mainActivity.ShowMessage("shot_instructions");
                }
            } catch (NullPointerException e) {
                new Handler().postDelayed(() -> SetCannonPivot(), 500);
            }
        }
    }

    /**
     * Sweeps the shield between the two ends of the layout axis in 1500 ms, whatever TargetSpeed
     * is, and chains the next sweep from the end action while shield mode is on.
     */
    private void ShieldAnimationFunction() {
        if(getContext() != null && isAdded()) {
            try {
                // Before layout the sizes are 0 and the end positions would be wrong, so the call
                // is retried after 500 ms.
                if (rootView.getHeight() != 0 && Shield.getHeight() != 0) {
                    if (IsLandOrXLarge)
                        Shield.animate().y(ShieldDirection.equals("down") ? rootView.getHeight() - Shield.getHeight() : 0).setDuration(1500).
                                withEndAction(() -> {
                                    // The direction flips only after the sweep, so during a sweep
                                    // it names the end being moved toward.
                                    if (ShieldDirection.equals("up"))
                                        ShieldDirection = "down";
                                    else
                                        ShieldDirection = "up";
                                    if (ShowWallSelected)
                                        ShieldAnimationFunction();
                                }).start();
                    else
                        Shield.animate().x(ShieldDirection.equals("right") ? rootView.getWidth() - Shield.getWidth() : 0).setDuration(1500).
                                withEndAction(() -> {
                                    if (ShieldDirection.equals("left"))
                                        ShieldDirection = "right";
                                    else
                                        ShieldDirection = "left";
                                    if (ShowWallSelected)
                                        ShieldAnimationFunction();
                                }).start();
                } else {
                    new Handler().postDelayed(() -> ShieldAnimationFunction(), 500);
                }
            } catch (NullPointerException e) {
                new Handler().postDelayed(() -> ShieldAnimationFunction(), 500);
            }
        }
    }

    /**
     * Bounces the target between the ends of the layout axis, one sweep per TargetSpeed ms. Unlike
     * the shield it has no mode flag and repeats until its animation is cancelled. Example: in the
     * wide layout with direction "down" it moves to root height minus its own height, then the
     * direction becomes "up" and the next sweep goes to 0.
     */
    private void TargetAnimationFunction() {
        if(getContext() != null && isAdded()) {
            try {
                // Uses the same 500 ms retry while the views are unmeasured; onCreateView depends
                // on this, because it calls here before layout.
                if (rootView.getHeight() != 0 && Target.getHeight() != 0) {
                    if (IsLandOrXLarge)
                        Target.animate().y(TargetDirection.equals("down") ? rootView.getHeight() - Target.getHeight() : 0).setDuration(TargetSpeed).
                                withEndAction(() -> {
                                    if (TargetDirection.equals("up"))
                                        TargetDirection = "down";
                                    else
                                        TargetDirection = "up";
                                    TargetAnimationFunction();
                                }).start();
                    else
                        Target.animate().x(TargetDirection.equals("right") ? rootView.getWidth() - Target.getWidth() : 0).setDuration(TargetSpeed).
                                withEndAction(() -> {
                                    if (TargetDirection.equals("left"))
                                        TargetDirection = "right";
                                    else
                                        TargetDirection = "left";
                                    TargetAnimationFunction();
                                }).start();
                } else {
                    new Handler().postDelayed(() -> TargetAnimationFunction(), 500);
                }
            } catch (NullPointerException e) {
                new Handler().postDelayed(() -> TargetAnimationFunction(), 500);
            }
        }
    }

    /**
     * Called after each shot ends and after a fireball hit, to restart the target sweep cancelled
     * there. It places the target and shield by the same rule as SaveSettings, and restarts the
     * shield only when shield mode is on.
     */
    private void UpdateTargetAndShieldLocation() {
        if (IsLandOrXLarge) {
            if (!TargetDirection.equals("up")) {
                Target.setY(rootView.getHeight() - Target.getHeight());
                TargetDirection = "up";
                if (ShowWallSelected) {
                    Shield.setY(0);
                    ShieldDirection = "down";
                }
            } else {
                Target.setY(0);
                TargetDirection = "down";
                if (ShowWallSelected) {
                    Shield.setY(rootView.getHeight() - Shield.getHeight());
                    ShieldDirection = "up";
                }
            }
        } else {
            if (!TargetDirection.equals("right")) {
                Target.setX(0);
                TargetDirection = "right";
                if (ShowWallSelected) {
                    Shield.setX(rootView.getWidth() - Shield.getWidth());
                    ShieldDirection = "left";
                }
            } else {
                Target.setX(rootView.getWidth() - Target.getWidth());
                TargetDirection = "left";
                if (ShowWallSelected) {
                    Shield.setX(0);
                    ShieldDirection = "right";
                }
            }
        }
        TargetAnimationFunction();
        if (ShowWallSelected) {
            // Visibility is set here as well, so a shield hidden earlier comes back while the mode
            // is on.
            Shield.setVisibility(View.VISIBLE);
            ShieldAnimationFunction();
        }
    }

    /**
     * Builds the settings dialog with its controls preset from the current fields.
     */
    private void showSettingsDialog() {
        if(getContext() != null && isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final View dialogLayout = getLayoutInflater().inflate(R.layout.shot_settings, null);

            builder.setView(dialogLayout);

            RadioGroup SpeedSelection = dialogLayout.findViewById(R.id.SpeedSelection);
            RadioButton SlowSpeedButton = dialogLayout.findViewById(R.id.slow);
            // Exactly one button is pre-checked, since TargetSpeed only ever holds one of these
            // three values.
            if (TargetSpeed == 2000)
                SlowSpeedButton.setChecked(true);
            RadioButton MediumSpeedButton = dialogLayout.findViewById(R.id.medium);
            if (TargetSpeed == 1500)
                MediumSpeedButton.setChecked(true);
            RadioButton FastSpeedButton = dialogLayout.findViewById(R.id.fast);
            if (TargetSpeed == 1000)
                FastSpeedButton.setChecked(true);
            ShowWallSelection = dialogLayout.findViewById(R.id.ShowWallSelection);
            if (ShowWallSelected)
                ShowWallSelection.setChecked(true);
            FightSelection = dialogLayout.findViewById(R.id.FightSelection);
            if (FightSelected)
                FightSelection.setChecked(true);
            // The two modes exclude each other: ticking one clears the other's flag and box.
            // Unticking the other box fires its listener with false, which only clears its flag
            // again, so the listeners do not loop. The flags change at once, while Save is what
            // applies them to the views.
            ShowWallSelection.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    ShowWallSelected = true;
                    FightSelected = false;
                    FightSelection.setChecked(false);
                } else {
                    ShowWallSelected = false;
                }
            });
            FightSelection.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    FightSelected = true;
                    ShowWallSelected = false;
                    ShowWallSelection.setChecked(false);
                } else {
                    FightSelected = false;
                }
            });
            Button SaveButton = dialogLayout.findViewById(R.id.SaveButton);
            // Save goes through onClick to SaveSettings, which also closes the dialog.
            SaveButton.setOnClickListener(this);

            // A new speed takes effect on the next sweep, since each sweep reads TargetSpeed when
            // it starts.
            SpeedSelection.setOnCheckedChangeListener((group, checkedId) -> {
                switch (checkedId) {
                    case R.id.slow:
                        TargetSpeed = 2000;
                        break;
                    case R.id.medium:
                        TargetSpeed = 1500;
                        break;
                    case R.id.fast:
                        TargetSpeed = 1000;
                        break;
                }
            });

            dialog = builder.create();
            dialog.show();
            // A transparent window background lets the layout's own background show.
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Routes clicks by view id to the settings dialog, to saving its choices, or to the
     * instructions message.
     */
    @Override
    public void onClick(View v) {
        if(R.id.ShowGameSettings == v.getId())
            showSettingsDialog();
        else if(R.id.SaveButton == v.getId())
            SaveSettings();
        else if(R.id.InstructionsButton == v.getId())
            mainActivity.ShowMessage("shot_instructions");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.shot_fragment, container, false);
        // MainActivity supplies the message popups used for the instructions and the invite.
        mainActivity = (MainActivity)getActivity();
        // Initialize game elements
        Target = rootView.findViewById(R.id.Target);
        Shield = rootView.findViewById(R.id.Shield);
        Cannon = rootView.findViewById(R.id.Cannon);
        // The cannon takes touches for aiming by drag; the move and fire buttons use touch instead
        // of click so that press and release can be handled separately.
        Cannon.setOnTouchListener(this);
        CannonBall = rootView.findViewById(R.id.CannonBall);
        TargetBall = rootView.findViewById(R.id.TargetBall);
        CannonBoom = rootView.findViewById(R.id.CannonBoom);
        TargetBoom = rootView.findViewById(R.id.TargetBoom);
        CannonBackground = rootView.findViewById(R.id.CannonBackground);
        ImageButton ShotButton = rootView.findViewById(R.id.ShotButton);
        ShotButton.setOnTouchListener(this);
        ImageButton CannonLeftUpButton = rootView.findViewById(R.id.CannonLeftUpButton);
        CannonLeftUpButton.setOnTouchListener(this);
        ImageButton CannonRightDownButton = rootView.findViewById(R.id.CannonRightDownButton);
        CannonRightDownButton.setOnTouchListener(this);
        ShotStrength = rootView.findViewById(R.id.ShotStrength);
        ImageButton ShowGameSettings = rootView.findViewById(R.id.ShowGameSettings);
        ShowGameSettings.setOnClickListener(this);
        ImageButton InstructionsButton = rootView.findViewById(R.id.InstructionsButton);
        InstructionsButton.setOnClickListener(this);
        ResultText = rootView.findViewById(R.id.ResultText);
        // Detect landscape or extra-large screens and set the starting directions
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
            IsLandOrXLarge = true;
        // The starting directions set the target and shield moving opposite ways along the layout
        // axis.
        if (IsLandOrXLarge) {
            TargetDirection = "up";
            ShieldDirection = "down";
        } else {
            TargetDirection = "right";
            ShieldDirection = "left";
        }
        // Starts the first ad load now so one may be ready by the fifth hit.
        LoadAds();
        SetCannonPivot();
        // Called before layout; the method keeps retrying every 500 ms until the views have sizes.
        TargetAnimationFunction();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Cancelling the repeating animations stops their end actions from restarting them
            // after the views are gone; a held shot button stops charging the bar, and a shot in
            // flight ends with the view, so the cannon fires again when the screen comes back.
            ShotStrengthHandler.removeCallbacks(ShotStrengthRunnable);
            ShotAnimationHandler.removeCallbacks(ShotAnimationRunnable);
            ShotStarted = false;
            Target.animate().cancel();
            TargetBall.animate().cancel();
            Shield.animate().cancel();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (view.getId()) {
                    case R.id.Cannon:
                        // Only the start point of the drag is stored; it is not updated while
                        // dragging.
                        StartCannonMove = IsLandOrXLarge ? motionEvent.getY() : motionEvent.getX();
                        break;
                    case R.id.ShotButton:
                        // No charging while a ball is in flight.
                        if (!ShotStarted) {
                            // Charging always restarts from zero.
                            StartVelocity = 0;
                            ShotStrengthHandler.post(ShotStrengthRunnable);
                        }
                        break;
                    case R.id.CannonLeftUpButton:
                        if (!MoveStarted) {
                            MoveStarted = true;
                            if (IsLandOrXLarge) {
                                // The duration equals the distance in pixels, so the cannon moves
                                // at one pixel per millisecond. Example: a cannon at y 400 with
                                // its background at y 100 gives a 300 ms slide up to the
                                // background's top.
                                int AnimationDuration = (int) Cannon.getY() - (int) CannonBackground.getY();
                                Cannon.animate().y(CannonBackground.getY()).setDuration(AnimationDuration).start();
                            }
                            else {
                                // Same speed rule toward x 0 in the narrow layout.
                                int AnimationDuration = (int) Cannon.getX() - 0;
                                Cannon.animate().x(0).setDuration(AnimationDuration).start();
                            }
                        }
                        break;
                    case R.id.CannonRightDownButton:
                        if (!MoveStarted) {
                            MoveStarted = true;
                            if (IsLandOrXLarge) {
                                // The distance to the far end, the root size minus the cannon's
                                // position and size, is again used as milliseconds.
                                int AnimationDuration = (rootView.getHeight() - (int) Cannon.getY()) - Cannon.getHeight();
                                Cannon.animate().y(rootView.getHeight() - Cannon.getHeight()).setDuration(AnimationDuration).start();
                            }
                            else {
                                int AnimationDuration = (rootView.getWidth() - (int) Cannon.getX()) - Cannon.getWidth();
                                Cannon.animate().x(rootView.getWidth() - Cannon.getWidth()).setDuration(AnimationDuration).start();
                            }
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (view.getId()) {
                    case R.id.ShotButton:
                        // Releasing while a ball is in flight does nothing, matching the check on
                        // press.
                        if(!ShotStarted) {
                            ShotStarted = true;
                            ShotStrengthHandler.removeCallbacks(ShotStrengthRunnable);
                            ShotAttemptsCounter++;
                            ResultText.setText(getResources().getString(R.string.shot_result_text) + " " + CorrectShotCounter + "/" + ShotAttemptsCounter);
                            // Adds a base of 100, so the launch speed goes from about 100 for a
                            // quick tap up to 303 for a full charge.
                            StartVelocity += 100;
                            // x and y start at 1 so the loop conditions below pass on the first
                            // step; t counts time in steps of 0.3.
                            double x = 1f, y = 1f, t = 0f;
                            CurrentShotTimeCounter = 0;
                            BoomCoordinatesX.clear();
                            BoomCoordinatesY.clear();
                            // In the wide layout the ball starts at a fixed offset from the cannon
                            // and flies right under gravity. Rotation runs from 0 to -60, so its
                            // absolute value is the elevation angle. Example: rotation -30 and
                            // speed 149 give vx ≈ 129 and vy ≈ 74.5, so the first point is about
                            // 38.7 px right and 21.9 px up. Points are added until x or y leaves
                            // the root view.
                            if (IsLandOrXLarge) {
                                CannonBall.setX(Cannon.getX() + getResources().getDimensionPixelSize(R.dimen._25sdp));
                                CannonBall.setY(Cannon.getY() + getResources().getDimensionPixelSize(R.dimen._8sdp));
                                double vx = StartVelocity * Math.cos(Math.toRadians(Math.abs(Cannon.getRotation())));
                                double vy = StartVelocity * Math.sin(Math.toRadians(Math.abs(Cannon.getRotation())));
                                while (y < rootView.getHeight() && x < rootView.getWidth()) {
                                    t = t + 0.3;
                                    x = (CannonBall.getX() + vx * t);
                                    y = (CannonBall.getY() - vy * t + 9.8 * t * t / 2);
                                    BoomCoordinatesX.add(x);
                                    BoomCoordinatesY.add(y);
                                }
                            }
                            else {
                                CannonBall.setX(Cannon.getX() + getResources().getDimensionPixelSize(R.dimen._15sdp));
                                CannonBall.setY(Cannon.getY() + getResources().getDimensionPixelSize(R.dimen._50sdp));
                                // In the narrow layout the speed is divided by 3 in integer maths
                                // and the path is a straight line with no gravity.
                                StartVelocity /= 3;
                                // Negative rotations are shifted by 360, so the angle is measured
                                // from straight up: sin gives the sideways part and cos the upward
                                // part. Example: speed 149 becomes 49, and rotation -30 becomes
                                // 330, giving vx = -24.5 and vy ≈ 42.4, which is up and to the
                                // left.
                                double vx = StartVelocity *
                                        Math.sin(Math.toRadians(Math.abs(Cannon.getRotation() < 0 ? Cannon.getRotation() + 360 : Cannon.getRotation())));
                                double vy = StartVelocity *
                                        Math.cos(Math.toRadians(Math.abs(Cannon.getRotation() < 0 ? Cannon.getRotation() + 360 : Cannon.getRotation())));
                                // Points are added until the ball passes the top, the left edge or
                                // the right edge.
                                while (y > 0f && x > 0f && x < rootView.getWidth()) {
                                    t = t + 0.3;
                                    x = (CannonBall.getX() + vx * t);
                                    y = (CannonBall.getY() - vy * t);
                                    BoomCoordinatesX.add(x);
                                    BoomCoordinatesY.add(y);
                                }
                            }
                            // The ball is shown at its launch spot; the runnable moves it to the
                            // first path point straight away.
                            CannonBall.setVisibility(View.VISIBLE);
                            ShotAnimationHandler.post(ShotAnimationRunnable);
                        }
                        break;
                    case R.id.CannonLeftUpButton:
                    case R.id.CannonRightDownButton:
                        // Letting go stops the slide where it is and lets the next press start a
                        // new one.
                        Cannon.animate().cancel();
                        MoveStarted = false;
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (view.getId()) {
                    // Each move event turns the cannon 3 degrees toward the side the finger is on,
                    // measured from where the drag started.
                    case R.id.Cannon:
                        if (IsLandOrXLarge) {
                            if (motionEvent.getY() < StartCannonMove) {
                                // In the wide layout rotation changes in steps of 3 and stays
                                // within -60 to 0.
                                if (Cannon.getRotation() > -60)
                                    Cannon.setRotation(Cannon.getRotation() - 3);
                            } else if (motionEvent.getY() > StartCannonMove) {
                                if (Cannon.getRotation() < 0)
                                    Cannon.setRotation(Cannon.getRotation() + 3);
                            }
                        } else {
                            if (motionEvent.getX() < StartCannonMove) {
                                // In the narrow layout rotation stays within -30 to 30.
                                if (Cannon.getRotation() > -30)
                                    Cannon.setRotation(Cannon.getRotation() - 3);
                            } else if (motionEvent.getX() > StartCannonMove) {
                                if (Cannon.getRotation() < 30)
                                    Cannon.setRotation(Cannon.getRotation() + 3);
                            }
                        }
                        break;
                }
                break;
            default:
                return false;
        }
        return true;
    }
}
