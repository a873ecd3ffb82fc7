/*
 * Runs a five-safe lock-picking game on one screen: dragging on the safe layout turns a dial view,
 * and holding the dial near a hidden random target angle for one second records one number of the
 * combination. The touch listener feeds each new angle into clickSafe, which plays ticks and posts
 * clickRun; clickRun advances countToOpen through checkSafe and newSafe and calls openSafe after
 * the last number, which shows a prize and then the share screen. nextSafe rebuilds the board for
 * the index held in nextSafe, repeat returns to the start menu, and two countdown timers end a
 * round as lost. All game state lives in activity fields shared by listeners, timers and Handler
 * callbacks created on the main thread.
 */
package com.jallevan.safe;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class MainActivity extends ActionBarActivity implements WazzTrackedActivity {
    /**
     * Root layout, kept awake with setKeepScreenOn so the screen doesn't dim while a round runs.
     */
    private RelativeLayout rellayout;
    /**
     * Screen height in pixels plus a margin, computed in onCreate and written to the log.
     */
    private int height;

    /**
     * Fallback ad source that showAd uses when the WazzAdvertising ad is not ready.
     */
    public GAdv adv;
    private Share shareAll;
    /**
     * Read from resources in onCreate and appended to the text passed to the share helper.
     */
    private String share_link = "";
    /**
     * Gate for the start menu slides: menu_start and repeat set it false and their animation end
     * sets it true, so taps during the 500 ms slide do nothing; menu_more also checks it.
     */
    private boolean yesClick = true;

    private WazzAdvertising wazzAdvertising;

    /**
     * The first three lists are parallel and indexed by nextSafe (0 to 4), so each needs five
     * entries: the closed background, the opened background and the turning dial of each safe.
     */
    private ArrayList<Integer> safe_bg = new ArrayList<Integer>();
    private ArrayList<Integer> safe_bg_open = new ArrayList<Integer>();
    private ArrayList<Integer> safe_open = new ArrayList<Integer>();
    /**
     * Prize pictures: openSafe draws from safe_inner2 (seven entries) about 40% of the time and
     * from this twelve-entry list otherwise, choosing uniformly within the list.
     */
    private ArrayList<Integer> safe_inner1 = new ArrayList<Integer>();
    private ArrayList<Integer> safe_inner2 = new ArrayList<Integer>();

    int startAD = 0;

    /**
     * Round lengths in milliseconds: 90 s for safes 0 to 3 and 60 s for the last safe (index 4);
     * the timer texts show them divided by 1000 as seconds.
     */
    int timeToEnd = 90000;
    int timeToEnd2 = 60000;

    /**
     * countToOpen is the 1-based number of the combination being sought; newSafe increments it, so
     * it is 1 right after nextSafe, and clickRun reads it to know which lock to mark. nextSafe is
     * the current safe index, 0 to 4.
     */
    int countToOpen = 0;
    int nextSafe = 0;

    /**
     * startAngle is the finger angle at touch-down in whole degrees; endAngle is the dial angle
     * when the last drag ended, so a new drag continues from there.
     */
    float startAngle = 0;
    float endAngle = 0;

    /**
     * Set when time runs out or a safe opens; while true a touch-down starts no timer and moves
     * pin the dial at 0.
     */
    boolean endGame = false;

    /**
     * Tick gate: true while the dial is in the lower half of a 6-degree step or inside the target
     * window; clickSafe plays a tick when the dial enters the upper half and clears this until it
     * comes back, giving one tick per step.
     */
    boolean newClick = true;

    /**
     * Target gate: cleared when the target is reached so clickRun is posted once, and set again
     * when the dial leaves into a tick position.
     */
    boolean newClick2 = true;

    /**
     * newPoint is the target angle in degrees drawn by newSafe; angle is the current dial
     * rotation, kept within -180 to 180 by the touch listener.
     */
    float newPoint;
    float angle = 0f;

    /**
     * Set by checkSafe when the dial is still within its wider tolerance of the target as clickRun
     * fires; nextSafe resets them.
     */
    boolean oneOpen = false;
    boolean twoOpen = false;
    boolean threeOpen = false;

    /**
     * Record which locks clickRun has marked; the second needs the first and the third needs the
     * second, so they fill in order.
     */
    boolean oneClick = false;
    boolean twoClick = false;
    boolean threeClick = false;

    boolean checkClick = true;

    /**
     * True until the first touch-down of a round starts a countdown; nextSafe and onStop set it
     * back.
     */
    boolean newGame = true;

    /**
     * One-element arrays holding the measured size of safe_bg, written once by the pre-draw
     * listener; every later size in nextSafe is a fraction of them.
     */
    int[] finalHeight = new int[1];
    int[] finalWidth = new int[1];

    /**
     * Turning direction of the first number of the current safe, drawn at random in nextSafe;
     * newSafe uses it to choose the sign of each target and clickRun to flip the arrow picture.
     */
    boolean leftArrow = true;

    /**
     * Lets the hurry banner appear once per round: the timer ticks clear it, and the restart paths
     * and onFinish set it back.
     */
    boolean hyrrytimer = true;

    /**
     * While true, ACTION_MOVE events don't turn the dial; each touch-down clears it, and clickSafe
     * sets it when showing the second tutorial picture, so the current drag stops until the next
     * touch.
     */
    boolean tutorial = true;

    /**
     * Number of showAd calls; an ad is shown on calls made while it is even.
     */
    private int countGames = 0;

    /**
     * Last picture taken by sharePic.
     */
    Bitmap bitmap;

    public Tracker newTracker;

    /*sounds*/
    MediaPlayer unlock_step;
    /**
     * Each sound has its own player, created in onCreate and released in onDestroy; the click
     * players are reloaded by RefreshPlayer each time they play.
     */
    MediaPlayer totalwin;
    MediaPlayer click1;
    MediaPlayer click2;
    MediaPlayer click3;
    MediaPlayer lose;
    MediaPlayer win;

    /**
     * Frame animation taken from the police image's drawable and started when time runs out.
     */
    AnimationDrawable policeAnimation;

    /**
     * startGame times safes 0 to 3 and startGame2 the last one; both are built once in onCreate
     * and restarted from their full length by start().
     */
    CountDownTimer startGame;
    CountDownTimer startGame2;

    /**
     * Gives the tracked-activity interface a fixed name for this screen.
     */
    @Override
    public String getActivityName() {
        return "MainActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the window feature and the fullscreen flag comes before setContentView,
        // because a window feature can't be requested once content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        share_link = this.getResources().getString(R.string.share_link);

        adv = new GAdv(this);

        shareAll = new Share(this);

        wazzAdvertising = new WazzAdvertising(this);

        // Loading starts here so the ad may already be ready by the first showAd call.
        wazzAdvertising.loadAd();

        rellayout = (RelativeLayout) findViewById(R.id.rootView);
        rellayout.setKeepScreenOn(true);

        // Used by clickSafe to vibrate when a target is reached on the first two safes.
        vibro = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Example: heightPixels 720 gives 750; heightPixels 1920 gives 1950, which is over 1000,
        // so it becomes 1970.
        height = displaymetrics.heightPixels + 30;

        if (height > 1000) {
            height = displaymetrics.heightPixels + 50;
        }


        Log.d("viewheight", String.valueOf(height));

        // Separate players let different sounds overlap; the click players are stopped and
        // reloaded by RefreshPlayer before each play.
        click1 = MediaPlayer.create(this, R.raw.click1);
        click2 = MediaPlayer.create(this, R.raw.click2);
        click3 = MediaPlayer.create(this, R.raw.click3);
        lose = MediaPlayer.create(this, R.raw.lose);
        win = MediaPlayer.create(this, R.raw.win);
        totalwin = MediaPlayer.create(this, R.raw.totalwin);
        unlock_step = MediaPlayer.create(this, R.raw.unlock_step);

        ((TextView)findViewById(R.id.timer)).setText(getString(R.string.timer) + " " + String.valueOf(timeToEnd / 1000) + " " + getString(R.string.seconds));

        // The tracker comes from the application object, which must be a GoogleAnalyticsApp for
        // the cast to succeed; one screen view is sent at start.
        newTracker = ((GoogleAnalyticsApp)getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);

        newTracker.send(new HitBuilders.AppViewBuilder().build());

        // Sizes depend on safe_bg's measured size, which is only known once layout has run, so the
        // work waits for the first pre-draw pass.
        ViewTreeObserver vto = findViewById(R.id.safe_bg).getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                // Removing the listener first makes the sizing run once instead of before every
                // frame.
                findViewById(R.id.safe_bg).getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight[0] = findViewById(R.id.safe_bg).getMeasuredHeight();
                finalWidth[0] = findViewById(R.id.safe_bg).getMeasuredWidth();

                // All sizes are fractions of safe_bg's width; with a width of 800 px the dial is
                // 400 by 400, the prize view 560 wide and the logo 320 wide.
                findViewById(R.id.safe_open).getLayoutParams().width = (int)(finalWidth[0]*.5);
                findViewById(R.id.safe_open).getLayoutParams().height = (int)(finalWidth[0]*.5);

                findViewById(R.id.safe_inner).getLayoutParams().width = (int)(finalWidth[0]*.7);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.logo).getLayoutParams();
                layoutParams.width = (int)(finalWidth[0] * .4);
                findViewById(R.id.logo).setLayoutParams(layoutParams);

                //menu_start
                if(isTablet(getApplicationContext())){
                    // Tablets put the start button 18% of safe_bg's height above the bottom and
                    // phones 19%; both make it a quarter of the width wide.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.menu_start).getLayoutParams();
                    lp.width = (int)(finalWidth[0]*.25);
                    lp.bottomMargin = (int)(finalHeight[0]*.18);
                    findViewById(R.id.menu_start).setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.menu_start).getLayoutParams();
                    lp.width = (int)(finalWidth[0]*.25);
                    lp.bottomMargin = (int)(finalHeight[0]*.19);
                    findViewById(R.id.menu_start).setLayoutParams(lp);
                }

                RelativeLayout.LayoutParams menu = (RelativeLayout.LayoutParams) findViewById(R.id.menu_more).getLayoutParams();
                menu.width = (int)(finalWidth[0]*.5);
                findViewById(R.id.menu_more).setLayoutParams(menu);

                // Square share pictures: 60% of the width for a single safe, 44% for the final
                // screen.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.share_inner).getLayoutParams();
                lp.width = (int)(finalWidth[0]*.6);
                lp.height = (int)(finalWidth[0]*.6);
                findViewById(R.id.share_inner).setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) findViewById(R.id.share_finish_inner).getLayoutParams();
                lp.width = (int)(finalWidth[0]*.44);
                lp.height = (int)(finalWidth[0]*.44);
                findViewById(R.id.share_finish_inner).setLayoutParams(lp);

                // With a width of 800 px the timer gets a 16 px top margin and 56 px text, set in
                // raw pixels so it scales with the safe.
                lp = (RelativeLayout.LayoutParams) findViewById(R.id.timer).getLayoutParams();
                lp.topMargin = (int)(finalWidth[0]*.02);
                findViewById(R.id.timer).setLayoutParams(lp);
                ((TextView)findViewById(R.id.timer)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(finalWidth[0]*.07));


                findViewById(R.id.start_but).getLayoutParams().width = (int)(finalWidth[0]*.35);
                findViewById(R.id.start_but).getLayoutParams().height = (int)(finalWidth[0]*.35);

                findViewById(R.id.tutor_img).getLayoutParams().width = (int)(finalWidth[0]*.7);

                // Returning true lets the current frame draw.
                return true;
            }

        });

        /*share buttons*/
        ImageView vk = (ImageView)findViewById(R.id.vk);
        // The three share buttons pass their channel key to shareButtons, which captures the share
        // picture and hands both to the share helper.
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareButtons("vk");
            }
        });

        View fb = findViewById(R.id.share);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareButtons("share");
            }
        });

        View instagram = findViewById(R.id.in);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareButtons("in");
            }
        });

        // Saving to the gallery needs write-storage permission; requestPermStart saves at once
        // when it is held and asks for it otherwise.
        View galery = findViewById(R.id.gal);
        galery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] requestPerm = new String[1];
                requestPerm[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestPermStart(requestPerm);
            }
        });

        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeat();
            }
        });

        // Retries the same safe after a loss: hides the lose overlays, re-arms the hurry banner
        // and clears the drag angles, then nextSafe rebuilds the round at the current index and
        // turns the dial back to 0.
        findViewById(R.id.repeat2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth()/2);
                findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight()/2);
                findViewById(R.id.safe_open).setRotation(angle);

                findViewById(R.id.repeat_lauout).setVisibility(View.INVISIBLE);
                findViewById(R.id.police).setVisibility(View.INVISIBLE);
                findViewById(R.id.hurry).setVisibility(View.INVISIBLE);

                hyrrytimer = true;

                startAngle = 0;
                endAngle = 0;

                // The lose sound started in onFinish may still be playing.
                if(lose.isPlaying()) {
                    lose.pause();
                }

                nextSafe();
            }
        });

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.button_back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });

        // The tutorial stays visible until the 500 ms fade ends, and while it is visible a
        // touch-down won't start the timer.
        findViewById(R.id.button_next2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.FadeOut)
                        .duration(500)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                findViewById(R.id.tutorial).setVisibility(View.INVISIBLE);
                            }
                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        })
                        .playOn(findViewById(R.id.tutorial));
            }
        });

        // These empty listeners consume taps so they don't reach views lying underneath the
        // overlays.
        findViewById(R.id.tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        findViewById(R.id.start_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        /*- закрываем стартовый экран*/
        findViewById(R.id.start_but).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Hides the info card nextSafe shows; the first tutorial picture appears as long
                // as no "firststart" value has been stored.
                findViewById(R.id.start_layout).setVisibility(View.INVISIBLE);

                if(getVar("firststart").equals("")){

                    ((ImageView)findViewById(R.id.tutor_img)).setImageResource(R.mipmap.tutor_01);
                    findViewById(R.id.tutorial).setVisibility(View.VISIBLE);

                    YoYo.with(Techniques.FadeIn).duration(500).playOn(findViewById(R.id.tutorial));
                }
            }
        });

        // Advances while the index is below 4; a tap after the fifth safe shows the final screen
        // with the total-win sound and the repeat button instead.
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(nextSafe < 4){
                    nextSafe++;

                    nextSafe();
                } else {
                    if(totalwin.isPlaying()){
                        totalwin.pause();
                    }

                    // seekTo(0) makes the sound start from its beginning even if it was paused
                    // partway.
                    totalwin.seekTo(0);
                    totalwin.start();

                    findViewById(R.id.repeat).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_next).setVisibility(View.GONE);
                    findViewById(R.id.share_safe).setVisibility(View.INVISIBLE);
                    ((TextView)findViewById(R.id.share_text)).setText(getString(R.string.opensafe_finish));

                    findViewById(R.id.share_finish).setVisibility(View.VISIBLE);
                }

                // Every tap counts toward showAd's alternation, whichever branch ran.
                showAd();
            }
        });

        findViewById(R.id.startscreen).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Consumes taps on the loading overlay.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        findViewById(R.id.startscreen).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {}
        });

        /*more*/
        findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Tries the market: URI first; if no app handles it, the ActivityNotFoundException
                // falls back to the web URL.
                if(yesClick == true){
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://search?q=pub:Sample+Games")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://play.google.com/store/search?q=pub:Sample+Games")));
                    }

                    newTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Click button")
                                    .setAction("More tests")
                                    .build()
                    );
                }
            }
        });

        /*- открываем стартовый диалог на вопрос стартовать игру*/
        findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Clearing the gate makes a second tap during the slide do nothing; onAnimationEnd
                // sets it again and shows the back button.
                if(yesClick == true){
                    yesClick = false;

                    // A new game always starts with the first safe.
                    nextSafe = 0;

                    nextSafe();

                    YoYo.with(Techniques.SlideOutLeft)
                            .duration(500)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {}
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    findViewById(R.id.startscreen).setVisibility(View.INVISIBLE);
                                    yesClick = true;
                                    findViewById(R.id.button_back).setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onAnimationCancel(Animator animator) {}
                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            })
                            .playOn(findViewById(R.id.startscreen));

                    newTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Click button")
                                    .setAction("Start game")
                                    .build()
                    );

                    showAd();
                }
            }
        });

        // The police image's drawable has to be an AnimationDrawable or this cast throws
        // ClassCastException.
        ImageView police = (ImageView) findViewById(R.id.police);
        policeAnimation = (AnimationDrawable)police.getDrawable();

        // Ticks every second; with 15 400 ms left the text reads "15" and the hurry banner appears
        // once, with 8 700 ms left it reads "08" and the timer flashes.
        startGame = new CountDownTimer(timeToEnd, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                String myTime = "";

                if(millisUntilFinished < 10000){
                    myTime = "0" + String.valueOf(millisUntilFinished/1000);

                    YoYo.with(Techniques.Flash).duration(800).playOn(findViewById(R.id.timer));
                } else {
                    myTime = String.valueOf(millisUntilFinished/1000);
                }

                // Below 20 s the banner pops once; clearing hyrrytimer stops it repeating on later
                // ticks.
                if(millisUntilFinished < 20000 && hyrrytimer){

                    hyrrytimer = false;
                    findViewById(R.id.hurry).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.ZoomIn).duration(500).playOn(findViewById(R.id.hurry));
                }

                ((TextView)findViewById(R.id.timer)).setText(getString(R.string.timer) + " " + myTime + " " + getString(R.string.seconds));

            }

            // Time is up: endGame makes drags pin the dial at 0 and stops touches from starting a
            // timer until repeat2 or the menu starts a new round.
            @Override
            public void onFinish() {

                findViewById(R.id.police).setVisibility(View.VISIBLE);
                policeAnimation.start();

                if(lose.isPlaying()) {
                    lose.pause();
                }

                lose.seekTo(0);

                //play sound
                lose.start();

                //show lose message
                findViewById(R.id.repeat_lauout).setVisibility(View.VISIBLE);

                hyrrytimer = true;
                endGame = true;

                ((TextView)findViewById(R.id.timer)).setText(getString(R.string.timer) + " 00 " + getString(R.string.seconds));
            }
        };

        // Same behaviour as startGame, with the 60 s length of the last safe.
        startGame2 = new CountDownTimer(timeToEnd2, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                String myTime = "";

                if(millisUntilFinished < 10000){
                    myTime = "0" + String.valueOf(millisUntilFinished/1000);

                    YoYo.with(Techniques.Flash).duration(800).playOn(findViewById(R.id.timer));
                } else {
                    myTime = String.valueOf(millisUntilFinished/1000);
                }

                if(millisUntilFinished < 20000 && hyrrytimer){

                    hyrrytimer = false;
                    findViewById(R.id.hurry).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.ZoomIn).duration(500).playOn(findViewById(R.id.hurry));
                }

                ((TextView)findViewById(R.id.timer)).setText(getString(R.string.timer) + " " + myTime + " " + getString(R.string.seconds));

            }

            @Override
            public void onFinish() {

                findViewById(R.id.police).setVisibility(View.VISIBLE);
                policeAnimation.start();

                if(lose.isPlaying()) {
                    lose.pause();
                }

                lose.seekTo(0);

                //play sound
                lose.start();

                //show lose message
                findViewById(R.id.repeat_lauout).setVisibility(View.VISIBLE);

                hyrrytimer = true;
                endGame = true;

                ((TextView)findViewById(R.id.timer)).setText(getString(R.string.timer) + " 00 " + getString(R.string.seconds));
            }
        };

        /*safes array*/
        safe_bg.add(R.mipmap.safe_close_01);
        safe_bg.add(R.mipmap.safe_close_02);
        safe_bg.add(R.mipmap.safe_close_03);
        safe_bg.add(R.mipmap.safe_close_04);
        safe_bg.add(R.mipmap.safe_close_05);

        safe_bg_open.add(R.mipmap.safe_open_01);
        safe_bg_open.add(R.mipmap.safe_open_02);
        safe_bg_open.add(R.mipmap.safe_open_03);
        safe_bg_open.add(R.mipmap.safe_open_04);
        safe_bg_open.add(R.mipmap.safe_open_05);

        safe_open.add(R.mipmap.safe_close_01_01);
        safe_open.add(R.mipmap.safe_close_02_01);
        safe_open.add(R.mipmap.safe_close_03_01);
        safe_open.add(R.mipmap.safe_close_04_01);
        safe_open.add(R.mipmap.safe_close_05_01);

        safe_inner1.add(R.mipmap.bita);
        safe_inner1.add(R.mipmap.bomb);
        safe_inner1.add(R.mipmap.boot);
        safe_inner1.add(R.mipmap.box);
        safe_inner1.add(R.mipmap.fish);
        safe_inner1.add(R.mipmap.football);
        safe_inner1.add(R.mipmap.guitar);
        safe_inner1.add(R.mipmap.obod);
        safe_inner1.add(R.mipmap.paper);
        safe_inner1.add(R.mipmap.tikva);
        safe_inner1.add(R.mipmap.vedro);
        safe_inner1.add(R.mipmap.wheel);

        safe_inner2.add(R.mipmap.coints);
        safe_inner2.add(R.mipmap.disk);
        safe_inner2.add(R.mipmap.gold);
        safe_inner2.add(R.mipmap.liza);
        safe_inner2.add(R.mipmap.machinegun);
        safe_inner2.add(R.mipmap.money);
        safe_inner2.add(R.mipmap.oscar);

        // Angles are measured from the view's centre: 0 at the top, growing clockwise, the same
        // sense as setRotation.
        findViewById(R.id.safe_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        // The countdown starts on the first touch-down of a round, and not while
                        // the tutorial is visible or the round is over; newGame turns false so
                        // later touches don't restart it.
                        if(newGame && !endGame && findViewById(R.id.tutorial).getVisibility() == View.INVISIBLE){

                            if(nextSafe == 4){
                                startGame2.start();
                            } else {
                                startGame.start();
                            }

                            newGame = false;
                        }

                        // Clearing this lets the following moves turn the dial again.
                        tutorial = false;

                        // atan2 of the offset from the centre, with y flipped: a touch right of
                        // the centre gives 90, left gives -90, below gives about 180; the result
                        // is cut to whole degrees.
                        double angleDown = Math.atan2(event.getX() - (v.getWidth() / 2), v.getHeight() / 2 - event.getY());
                        startAngle = (int)Math.toDegrees(angleDown);
                        break;

                    case MotionEvent.ACTION_UP:

                        // Remembering the dial angle stops the next drag from jumping back to 0.
                        endAngle = angle;

                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (!tutorial) {

                            double angleTemp = Math.atan2(event.getX() - (v.getWidth() / 2), v.getHeight() / 2 - event.getY());

                            if(!endGame){
                                // New angle is the angle left by the previous drag plus the
                                // finger's sweep since touch-down; with endAngle 170, startAngle 0
                                // and the finger at 30 it is 200, which wraps to -160.
                                angle = endAngle + (int)Math.toDegrees(angleTemp) - startAngle;

                                if( angle < -180) angle += 360;
                                if( angle > 180) angle -= 360;

                                //check angle
                                clickSafe();
                            } else {
                                // Once the round is over the dial is drawn at 0 whatever the
                                // finger does.
                                angle = 0f;
                            }

                            Log.d("rotation0", String.valueOf(angle));

                            //rotate safe
                            findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth()/2);
                            // The pivot is set to the centre so the dial turns around its middle.
                            findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight()/2);
                            findViewById(R.id.safe_open).setRotation(angle);
                        }

                        break;
                    default:

                        break;
                }
                // Returning true keeps the following MOVE and UP events of this gesture coming to
                // this listener.
                return true;
            }
        });
    }

    /**
     * With countGames 0 the ad shows, with 1 it is skipped, with 2 it shows again; the count grows
     * on every call, and WazzAdvertising is preferred when it has an ad ready.
     */
    private void showAd(){
        if(countGames%2 == 0) {
            if(wazzAdvertising.isAdReady()){
                wazzAdvertising.showAd();
            } else {
                adv.showAD();
            }
        }

        countGames++;
    }

    /***************************************************************************************/
    //check is it safe
    public void checkSafe(int count){

        // Called by clickRun one second after a target was reached; the first two safes allow 12
        // degrees either side, the others 10. With newPoint -50 and angle -41 the window is -62 to
        // -38, so oneOpen is set. Numbers 1 and 2 also draw the next target through newSafe;
        // number 3 draws none.
        if(nextSafe == 0 || nextSafe == 1){
            float tempAngle1 = newPoint - 12;
            float tempAngle2 = newPoint + 12;

            if(count == 1){
                if(angle > tempAngle1 && angle < tempAngle2){
                    oneOpen = true;
                }

                newSafe();
            } else if(count == 2){

                if(angle > tempAngle1 && angle < tempAngle2){
                    twoOpen = true;
                }

                newSafe();
            } else if(count == 3){

                if(angle > tempAngle1 && angle < tempAngle2){
                    threeOpen = true;
                }
            }

        } else {
            float tempAngle1 = newPoint - 10;
            float tempAngle2 = newPoint + 10;

            if(count == 1){
                if(angle > tempAngle1 && angle < tempAngle2){
                    oneOpen = true;
                }

                newSafe();
            } else if(count == 2){

                if(angle > tempAngle1 && angle < tempAngle2){
                    twoOpen = true;
                }

                newSafe();
            } else if(count == 3){

                if(angle > tempAngle1 && angle < tempAngle2){
                    threeOpen = true;
                }
            }
        }

        Log.d("checkSafe", String.valueOf(count));
    }

    /**
     * Increments countToOpen and draws a target whose sign alternates with the step: with
     * leftArrow true, steps 1 and 3 get a value in (-180, 0] and step 2 one in [0, 180); with
     * leftArrow false the signs swap. Values are uniform within their half.
     */
    public void newSafe(){
        Log.d("leftArrow", String.valueOf(leftArrow));
        Log.d("leftArrow", String.valueOf(countToOpen));

        countToOpen++;

        //create new safe rotation
        Random r = new Random();

        if(leftArrow){
            if(countToOpen%2 == 0){
                newPoint = r.nextFloat()*180f;
            } else {
                newPoint = (r.nextFloat()*180f)* -1;
            }
        } else {
            if(countToOpen%2 == 0){
                newPoint = (r.nextFloat()*180f)* -1;
            } else {
                newPoint = r.nextFloat()*180f;
            }
        }

        Log.d("newPoint", String.valueOf(newPoint));
    }

    /**
     * Runs on each move while the round is live; the target counts as reached within 3 degrees, so
     * newPoint 40.5 accepts angles between 37.5 and 43.5.
     */
    public void clickSafe(){

        float tempAngle1 = newPoint - 3;
        float tempAngle2 = newPoint + 3;

        Log.d("tempAngle", String.valueOf(angle%6));

        // On first reaching the target (newClick2 true) the code may show the tutorial, vibrates
        // on the first two safes, posts clickRun for one second later and plays the target sound.
        if(angle > tempAngle1 && angle < tempAngle2){

            if(newClick2){

                // Storing "firststart" keeps both start_but and this branch from showing the
                // tutorial again.
                if(getVar("firststart").equals("")){
                    //show tutorial
                    tutorial = true;
                    setVar("firststart", "1");

                    ((ImageView)findViewById(R.id.tutor_img)).setImageResource(R.mipmap.tutor_02);
                    findViewById(R.id.tutorial).setVisibility(View.VISIBLE);

                    YoYo.with(Techniques.FadeIn).duration(500).playOn(findViewById(R.id.tutorial));
                }

                // Vibration matches the "on" setting nextSafe shows on the info card for indexes 0
                // and 1.
                if(nextSafe == 0 || nextSafe == 1){
                    //start vibro
                    vibro.vibrate(300);
                }

                //start new click
                int delay = 1000;

                // clickRun fires after one second unless the dial moves into a tick position
                // first, where the else branch removes it, so the player has to hold the dial
                // still.
                clickHdl.postDelayed(clickRun, delay);

                // Cleared so further moves inside the window don't post clickRun again.
                newClick2 = false;

                //click sound
                if(nextSafe == 0){
                    // Target sound per safe: click3 on safes 0 and 1, click2 on 2 and 4, click1 on
                    // 3; the other click player is paused first so only one click sounds.
                    if(click1.isPlaying()){
                        click1.pause();
                    }

                    if(click3.isPlaying()){
                        click3.pause();
                    }

                    RefreshPlayer(this, click3, R.raw.click3);
                } else if(nextSafe == 1){

                    if(click1.isPlaying()){
                        click1.pause();
                    }

                    if(click3.isPlaying()){
                        click3.pause();
                    }

                    RefreshPlayer(this, click3, R.raw.click3);
                } else if(nextSafe == 2){

                    if(click1.isPlaying()){
                        click1.pause();
                    }

                    if(click2.isPlaying()){
                        click2.pause();
                    }

                    RefreshPlayer(this, click2, R.raw.click2);
                } else if(nextSafe == 3){
                    if(click2.isPlaying()){
                        click2.pause();
                    }

                    if(click1.isPlaying()){
                        click1.pause();
                    }

                    RefreshPlayer(this, click1, R.raw.click1);
                } else if(nextSafe == 4){

                    if(click1.isPlaying()){
                        click1.pause();
                    }

                    if(click2.isPlaying()){
                        click2.pause();
                    }

                    RefreshPlayer(this, click2, R.raw.click2);
                }
            }

            // Inside the window the tick gate is re-armed, so leaving it plays a tick straight
            // away.
            newClick = true;
        } else {
            // Java's % keeps the sign of the dividend: angle 40 gives 4 and ticks, 38 gives 2 and
            // re-arms newClick, -40 gives -4 and ticks.
            if(angle%6 > 3 || angle%6 < -3){

                if(newClick){
                    // A tick means the dial left the target, so any pending clickRun is dropped.
                    clickHdl.removeCallbacks(clickRun);

                    newClick = false;

                    //click sound
                    if(nextSafe == 0){
                        // Tick sound per safe: click1 on safes 0, 1, 2 and 4 and click2 on safe 3,
                        // so the tick differs from that safe's target sound.
                        if(click3.isPlaying()){
                            click3.pause();
                        }

                        if(click1.isPlaying()){
                            click1.pause();
                        }

                        RefreshPlayer(this, click1, R.raw.click1);
                    } else if(nextSafe == 1){
                        if(click3.isPlaying()){
                            click3.pause();
                        }

                        if(click1.isPlaying()){
                            click1.pause();
                        }

                        RefreshPlayer(this, click1, R.raw.click1);
                    } else if(nextSafe == 2){
                        if(click2.isPlaying()){
                            click2.pause();
                        }

                        if(click1.isPlaying()){
                            click1.pause();
                        }

                        RefreshPlayer(this, click1, R.raw.click1);
                    } else if(nextSafe == 3){
                        if(click1.isPlaying()){
                            click1.pause();
                        }

                        if(click2.isPlaying()){
                            click2.pause();
                        }

                        RefreshPlayer(this, click2, R.raw.click2);
                    } else if(nextSafe == 4){
                        if(click2.isPlaying()){
                            click2.pause();
                        }

                        if(click1.isPlaying()){
                            click1.pause();
                        }

                        RefreshPlayer(this, click1, R.raw.click1);
                    }
                }

                // Re-arms the target so reaching it again posts clickRun again.
                newClick2 = true;
            } else {
                newClick = true;
            }
        }
    }

    /**
     * Ends a round with success: resets the combination state, stops the clocks, swaps to the
     * opened artwork, reveals a random prize and schedules the snapshot and the share screen.
     */
    public void openSafe(){
        countToOpen = 0;
        startAngle = 0;
        endAngle = 0;

        // Cancelling both timers keeps onFinish from reporting a loss after the safe has opened.
        if(startGame != null){
            startGame.cancel();
        }

        if(startGame2 != null){
            startGame2.cancel();
        }

        // From here on, drags pin the dial at 0 and no touch starts a timer.
        endGame = true;

        findViewById(R.id.safe_arrow).setVisibility(View.INVISIBLE);

        //show backgound open safe
        ((ImageView)findViewById(R.id.safe_bg_open)).setImageResource(safe_bg_open.get(nextSafe));
        // The opened background shows beneath while the closed artwork fades out over it.
        findViewById(R.id.safe_bg_open).setVisibility(View.VISIBLE);

        findViewById(R.id.opened).setVisibility(View.VISIBLE);


        //hide old safe
        YoYo.with(Techniques.FadeOut)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Hiding the view after the fade keeps it gone once the animation's alpha
                        // is reset.
                        findViewById(R.id.safe_open).setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(findViewById(R.id.safe_open));

        YoYo.with(Techniques.FadeOut)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        findViewById(R.id.safe_bg).setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(findViewById(R.id.safe_bg));

        //show surprise
        if(Math.random() <= 0.4){
            //good
            Random surprise = new Random();

            // The roughly 40% branch picks from the seven-entry list.
            Log.d("surprise", String.valueOf(surprise.nextInt(safe_inner2.size())));

            // sp is in 0 to size minus 1, so it always indexes the list.
            int sp = surprise.nextInt(safe_inner2.size());

            ((ImageView)findViewById(R.id.safe_inner)).setImageResource(safe_inner2.get(sp));

            // Looks up a view id by name, "surprise" plus the index, so the fourth safe uses
            // surprise3; nextSafe doesn't touch these views, so each keeps its safe's prize.
            int safeSurprise = getResources().getIdentifier("surprise"+nextSafe, "id", getPackageName());

            ((ImageView)findViewById(safeSurprise)).setImageResource(safe_inner2.get(sp));
        } else {
            //bad
            Random surprise = new Random();

            Log.d("surprise", String.valueOf(surprise.nextInt(safe_inner1.size())));

            int sp = surprise.nextInt(safe_inner1.size());

            ((ImageView)findViewById(R.id.safe_inner)).setImageResource(safe_inner1.get(sp));

            int safeSurprise = getResources().getIdentifier("surprise"+nextSafe, "id", getPackageName());

            ((ImageView)findViewById(safeSurprise)).setImageResource(safe_inner1.get(sp));
        }

        // The prize zooms in over 500 ms, ending before the snapshot.
        findViewById(R.id.safe_inner).setVisibility(View.VISIBLE);

        YoYo.with(Techniques.ZoomIn)
                .duration(500)
                .playOn(findViewById(R.id.safe_inner));

        //create bitmap with result
        // The snapshot is taken at 1500 ms, after the 500 ms fade and zoom have ended, so the
        // bitmap holds the finished opened safe.
        safeHdl.postDelayed(new Runnable() {
            public void run() {

                findViewById(R.id.safe_layout).setDrawingCacheEnabled(true);
                Bitmap tempbitmap = Bitmap.createBitmap(findViewById(R.id.safe_layout).getDrawingCache());
                findViewById(R.id.safe_layout).setDrawingCacheEnabled(false);

                findViewById(R.id.share_safe).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.share_safe)).setImageBitmap(tempbitmap);
            }
        }, 1500);

        // At 2500 ms the safe and lock views give way to the share layout with the next button;
        // repeat removes both delayed steps if the player leaves first.
        safeHdl.postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.safe_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.check_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.opened).setVisibility(View.INVISIBLE);

                //show second layout
                Log.d("nextSafe", String.valueOf(nextSafe));

                findViewById(R.id.button_next).setVisibility(View.VISIBLE);

                YoYo.with(Techniques.ZoomIn)
                        .duration(500)
                        .playOn(findViewById(R.id.button_next));

                ((TextView)findViewById(R.id.share_text)).setText(getString(R.string.opensafe));
                findViewById(R.id.share_layout).setVisibility(View.VISIBLE);

                showAd();
            }
        }, 2500);


        //analytics event
        newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("Start game")
                        .setLabel("Open safe: " + String.valueOf(nextSafe))
                        .build()
        );

        if(win.isPlaying()) {
            win.pause();
        }

        // Restarting from the beginning lets the win sound play fully even if it was still going.
        win.seekTo(0);

        win.start();
    }

    /**
     * Prepares the round for the index already stored in nextSafe, so callers set the index first;
     * it also resets the flags, timer text and dial so a retry starts clean.
     */
    public void nextSafe(){

        Random rb = new Random();

        // Each safe gets a fresh random first direction.
        leftArrow = rb.nextBoolean();

        // Setting 0 and calling newSafe leaves countToOpen at 1 with the first target drawn.
        countToOpen = 0;
        newSafe();

        if(leftArrow){
            ((ImageView)findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_left);
        } else {
            ((ImageView)findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_right);
        }

        findViewById(R.id.safe_arrow).setVisibility(View.VISIBLE);

        findViewById(R.id.check_layout).setVisibility(View.VISIBLE);

        findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth()/2);
        findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight()/2);
        findViewById(R.id.safe_open).setRotation(0f);

        //set default
        checkClick = true;

        oneOpen = false;
        twoOpen = false;
        threeOpen = false;
        oneClick = false;
        twoClick = false;
        threeClick = false;
        newClick = true;
        newClick2 = true;
        newGame = true;

        // The info card lists safe number, number count, difficulty, vibration and time for the
        // coming safe; start_but hides it.
        findViewById(R.id.start_layout).setVisibility(View.VISIBLE);

        // The first safe has two numbers, so the third lock is removed from layout rather than
        // just hidden.
        if(nextSafe == 0){
            findViewById(R.id.three_form).setVisibility(View.GONE);
        } else {
            findViewById(R.id.three_form).setVisibility(View.VISIBLE);
        }

        if(nextSafe == 0){
            ((TextView)findViewById(R.id.start_text_safe)).setText("1");
            ((TextView)findViewById(R.id.start_text_key)).setText("2");
            ((TextView)findViewById(R.id.start_text_diff)).setText(getString(R.string.max));

            ((TextView)findViewById(R.id.start_text_vibro)).setText(getString(R.string.on));

            ((TextView)findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000) + " " + getString(R.string.seconds));
        } else if(nextSafe == 1){
            ((TextView)findViewById(R.id.start_text_safe)).setText("2");
            ((TextView)findViewById(R.id.start_text_key)).setText("3");
            ((TextView)findViewById(R.id.start_text_diff)).setText(getString(R.string.max));

            ((TextView)findViewById(R.id.start_text_vibro)).setText(getString(R.string.on));

            ((TextView)findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000) + " " + getString(R.string.seconds));
        } else if(nextSafe == 2){
            ((TextView)findViewById(R.id.start_text_safe)).setText("3");
            ((TextView)findViewById(R.id.start_text_key)).setText("3");
            ((TextView)findViewById(R.id.start_text_diff)).setText(getString(R.string.min));

            ((TextView)findViewById(R.id.start_text_vibro)).setText(getString(R.string.off));

            ((TextView)findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000) + " " + getString(R.string.seconds));
        } else if(nextSafe == 3){
            ((TextView)findViewById(R.id.start_text_safe)).setText("4");
            ((TextView)findViewById(R.id.start_text_key)).setText("3");
            ((TextView)findViewById(R.id.start_text_diff)).setText(getString(R.string.min));

            ((TextView)findViewById(R.id.start_text_vibro)).setText(getString(R.string.off));

            ((TextView)findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000) + " " + getString(R.string.seconds));
        } else if(nextSafe == 4){
            ((TextView)findViewById(R.id.start_text_safe)).setText("5");
            ((TextView)findViewById(R.id.start_text_key)).setText("3");
            ((TextView)findViewById(R.id.start_text_diff)).setText(getString(R.string.min));

            ((TextView)findViewById(R.id.start_text_vibro)).setText(getString(R.string.off));

            ((TextView)findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd2/1000) + " " + getString(R.string.seconds));
        }

        ((ImageView)findViewById(R.id.one)).setImageResource(R.mipmap.lock_orange);
        ((ImageView)findViewById(R.id.two)).setImageResource(R.mipmap.lock_orange);
        ((ImageView)findViewById(R.id.three)).setImageResource(R.mipmap.lock_orange);

        // Dial size and offset depend on device class and index; a phone at index 3 with safe_bg
        // 800 by 1000 gets a 568 by 568 dial with a 190 px top margin, and the arrow 160 by 80
        // with an 80 px margin.
        RelativeLayout.LayoutParams lpOpen = (RelativeLayout.LayoutParams) findViewById(R.id.safe_open).getLayoutParams();
        RelativeLayout.LayoutParams arrowLp = (RelativeLayout.LayoutParams) findViewById(R.id.safe_arrow).getLayoutParams();

        if(isTablet(getApplicationContext())){
            if(nextSafe == 0){
                lpOpen.width = (int)(finalWidth[0]*.4);
                lpOpen.height = (int)(finalWidth[0]*.4);

                lpOpen.topMargin = (int)(finalHeight[0]*.3);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 1){
                lpOpen.width = (int)(finalWidth[0]*.43);
                lpOpen.height = (int)(finalWidth[0]*.43);

                lpOpen.topMargin = (int)(finalHeight[0]*.3);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 2){
                lpOpen.width = (int)(finalWidth[0]*.48);
                lpOpen.height = (int)(finalWidth[0]*.48);

                lpOpen.topMargin = (int)(finalHeight[0]*.29);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 3){
                lpOpen.width = (int)(finalWidth[0]*.6);
                lpOpen.height = (int)(finalWidth[0]*.6);

                lpOpen.topMargin = (int)(finalHeight[0]*.2);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 4){

                lpOpen.width = (int)(finalWidth[0]*.49);
                lpOpen.height = (int)(finalWidth[0]*.49);

                lpOpen.topMargin = (int)(finalHeight[0]*.25);

                findViewById(R.id.button_next).setVisibility(View.INVISIBLE);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            }
        } else {
            if(nextSafe == 0){
                lpOpen.width = (int)(finalWidth[0]*.47);
                lpOpen.height = (int)(finalWidth[0]*.47);

                lpOpen.topMargin = (int)(finalHeight[0]*.29);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 1){
                lpOpen.width = (int)(finalWidth[0]*.46);
                lpOpen.height = (int)(finalWidth[0]*.46);

                lpOpen.topMargin = (int)(finalHeight[0]*.29);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 2){
                lpOpen.width = (int)(finalWidth[0]*.54);
                lpOpen.height = (int)(finalWidth[0]*.54);

                lpOpen.topMargin = (int)(finalHeight[0]*.29);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 3){
                lpOpen.width = (int)(finalWidth[0]*.71);
                lpOpen.height = (int)(finalWidth[0]*.71);

                lpOpen.topMargin = (int)(finalHeight[0]*.19);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            } else if(nextSafe == 4){
                lpOpen.width = (int)(finalWidth[0]*.58);
                lpOpen.height = (int)(finalWidth[0]*.58);

                lpOpen.topMargin = (int)(finalHeight[0]*.24);

                findViewById(R.id.button_next).setVisibility(View.INVISIBLE);

                arrowLp.width = (int)(finalWidth[0]*.2);
                arrowLp.height = (int)(finalWidth[0]*.1);
                arrowLp.topMargin = (int)(finalWidth[0]*.1);
            }
        }

        // Setting the params again makes the view lay out with the new values.
        findViewById(R.id.safe_arrow).setLayoutParams(arrowLp);
        findViewById(R.id.safe_open).setLayoutParams(lpOpen);

        ((ImageView)findViewById(R.id.safe_bg)).setImageResource(safe_bg.get(nextSafe));
        ((ImageView)findViewById(R.id.safe_bg_open)).setImageResource(safe_bg_open.get(nextSafe));
        ((ImageView)findViewById(R.id.safe_open)).setImageResource(safe_open.get(nextSafe));

        // The opened background stays hidden until openSafe shows it.
        findViewById(R.id.safe_bg_open).setVisibility(View.INVISIBLE);

        findViewById(R.id.safe_bg).setVisibility(View.VISIBLE);

        // These 10 ms animations bring the views back to full opacity and scale after the fade and
        // zoom effects of the previous round.
        YoYo.with(Techniques.FadeIn)
                .duration(10)
                .playOn(findViewById(R.id.safe_bg));

        findViewById(R.id.safe_inner).setVisibility(View.INVISIBLE);

        YoYo.with(Techniques.ZoomIn)
                .duration(10)
                .playOn(findViewById(R.id.safe_inner));

        findViewById(R.id.safe_open).setVisibility(View.VISIBLE);

        YoYo.with(Techniques.FadeIn)
                .duration(10)
                .playOn(findViewById(R.id.safe_open));

        findViewById(R.id.safe_layout).setVisibility(View.VISIBLE);

        findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.share_finish).setVisibility(View.INVISIBLE);

        // The timer text shows the full length of the coming round before it starts.
        if(nextSafe == 4){
            ((TextView)findViewById(R.id.timer)).setText(getString(R.string.timer) + " " + String.valueOf(timeToEnd2 / 1000) + " " + getString(R.string.seconds));
        } else {
            ((TextView)findViewById(R.id.timer)).setText(getString(R.string.timer) + " " + String.valueOf(timeToEnd / 1000) + " " + getString(R.string.seconds));
        }

        findViewById(R.id.button_next).setVisibility(View.INVISIBLE);

        findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth()/2);
        findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight()/2);
        findViewById(R.id.safe_open).setRotation(0f);

        // Clearing endGame lets the dial turn and a touch start the timer again.
        endGame = false;

        //analytics event
        newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("Next safe")
                        .setLabel("Safe: " + String.valueOf(nextSafe))
                        .build()
        );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart(){
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Stopping the activity cancels both countdowns; newGame makes the next touch-down call
     * start(), which runs the round's full length again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(startGame != null) {
            startGame.cancel();
        }

        if(startGame2 != null) {
            startGame2.cancel();
        }

        newGame = true;

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clickRun plays unlock_step, so it is removed before the players are released.
        clickHdl.removeCallbacks(clickRun);
        for (MediaPlayer player : new MediaPlayer[] {click1, click2, click3, lose, win, totalwin, unlock_step}) {
            player.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed; other keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // During a game the start screen is hidden, so back returns to it through repeat; on the
        // start screen back does its default.
        if(findViewById(R.id.startscreen).getVisibility() == View.INVISIBLE){
            repeat();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns to the start menu: cancels timers and pending share steps, resets drag and click
     * state and slides the menu back in; the yesClick gate drops calls while a slide is running.
     */
    private void repeat(){

        if(yesClick == true) {

            // Counts toward showAd's alternation before the state is reset.
            showAd();

            findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth()/2);
            findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight()/2);
            findViewById(R.id.safe_open).setRotation(0f);

            yesClick = false;
            newClick = true;
            newClick2 = true;
            hyrrytimer = true;

            // Drops openSafe's pending snapshot and share-screen steps so they don't appear over
            // the menu.
            safeHdl.removeCallbacksAndMessages(null);

            startAD = 0;
            countToOpen = 0;
            startAngle = 0;
            endAngle = 0;

            if(startGame != null) {
                startGame.cancel();
            }

            if(startGame2 != null) {
                startGame2.cancel();
            }

            findViewById(R.id.police).setVisibility(View.INVISIBLE);

            findViewById(R.id.opened).setVisibility(View.INVISIBLE);

            findViewById(R.id.hurry).setVisibility(View.INVISIBLE);

            endGame = false;

            // The menu is made visible before it slides in; the end listener re-enables taps and
            // hides what the last game left on screen.
            findViewById(R.id.startscreen).setVisibility(View.VISIBLE);

            YoYo.with(Techniques.SlideInLeft)
                    .duration(500)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animator) {

                            yesClick = true;

                            findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth()/2);
                            findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight()/2);
                            findViewById(R.id.safe_open).setRotation(0f);

                            findViewById(R.id.repeat).setVisibility(View.GONE);

                            findViewById(R.id.start_layout).setVisibility(View.INVISIBLE);
                            findViewById(R.id.tutorial).setVisibility(View.INVISIBLE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .playOn(findViewById(R.id.startscreen));

            newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("Repeat game")
                            .build()
            );
        }
    }

    /**
     * Returns the stored string, or an empty string when the key is absent or the read throws.
     */
    private String getVar(String val){

        SharedPreferences sPref;

        String var = "";

        try{
            sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
            var = sPref.getString(val, "");
        } catch(Exception e){}

        return var;
    }

    /**
     * commit writes synchronously before returning; any exception is swallowed.
     */
    private void setVar(String name, String val){
        SharedPreferences sPref;

        try{
            sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(name, val);
            ed.commit();
        } catch(Exception e){}
    }

    /*вызываем ответ соцкнопок*/
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result reaches the superclass only when the share helper's handler returns 1.
        if(shareAll.activityResultVK(requestCode, resultCode, data) == 1){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Captures share_inner as a bitmap and keeps it in the bitmap field.
     */
    public Bitmap sharePic(){

        // The background is set only for the capture, so the shared image has a solid colour.
        // Setting it back to transparent afterwards clears it again.
        findViewById(R.id.share_inner).setBackgroundColor(getResources().getColor(R.color.share_color));
        findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
        bitmap = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
        findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
        findViewById(R.id.share_inner).setBackgroundColor(Color.TRANSPARENT);

        return bitmap;
    }

    /*вызываем метод шару*/
    public void shareButtons(String share){

        // Joins four string resources and the share link with single spaces.
        String sharerText = getString(R.string.iplay) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + share_link;

        shareAll.shareButtons(sharePic(), share, sharerText);
    }

    /**
     * True for the LARGE and XLARGE screen size buckets, which select the tablet sizes.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * stop and reset bring the player back to the idle state setDataSource requires; it then
     * prepares synchronously and starts. On any caught error the stack trace is printed and the
     * sound is skipped.
     */
    public void RefreshPlayer(Context context, MediaPlayer mediaPlayer, int resid) {

        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        // The descriptor covers the raw resource inside the package and is closed once the data
        // source is set.
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (afd != null) {

            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /*вибро*/
    public Vibrator vibro;

    // Runs the share screen steps after a safe opens; repeat() cancels them.
    final Handler safeHdl = new Handler();

    /**
     * Posts clickRun with a one-second delay from clickSafe; clickSafe and onDestroy remove it.
     */
    final Handler clickHdl = new Handler();
    /**
     * Runs one second after a target was reached and marks the next lock, choosing the step from
     * countToOpen.
     */
    final Runnable clickRun = new Runnable () {
        public void run () {
            // First number: checkSafe draws the second target, lock one turns green and the arrow
            // flips to the other direction.
            if(countToOpen == 1){

                if(!oneClick){
                    checkSafe(1);

                    oneClick = true;

                    ((ImageView)findViewById(R.id.one)).setImageResource(R.mipmap.lock_green);

                    YoYo.with(Techniques.RubberBand).duration(800).playOn(findViewById(R.id.one_form));

                    if(leftArrow){
                        ((ImageView)findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_right);
                    } else {
                        ((ImageView)findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_left);
                    }
                }
            } else if(countToOpen == 2){

                // The second lock is marked only after the first, then checkSafe draws the third
                // target.
                if(oneClick && !twoClick){

                    checkSafe(2);

                    twoClick = true;

                    ((ImageView)findViewById(R.id.two)).setImageResource(R.mipmap.lock_green);

                    YoYo.with(Techniques.RubberBand).duration(800).playOn(findViewById(R.id.two_form));
                }

                // The first safe opens after two numbers; on the others the arrow turns back to
                // the first direction for the third number.
                if(nextSafe == 0){
                    openSafe();
                } else {
                    if(leftArrow){
                        ((ImageView)findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_left);
                    } else {
                        ((ImageView)findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_right);
                    }
                }
            }  else if(countToOpen == 3){
                // The third number needs the second lock marked first.
                if(twoClick && !threeClick){
                    checkSafe(3);

                    threeClick = true;

                    ((ImageView)findViewById(R.id.three)).setImageResource(R.mipmap.lock_green);
                }

                // Safes 1 to 4 open after the third number.
                if(nextSafe > 0){

                    YoYo.with(Techniques.RubberBand).duration(800).playOn(findViewById(R.id.three_form));

                    openSafe();
                }
            }

            //play click sound
            if(unlock_step.isPlaying()) {
                unlock_step.pause();
            }

            // The unlock step sound restarts from the beginning on every run, even if no lock
            // changed.
            unlock_step.seekTo(0);
            unlock_step.start();
        }
    };

    /**
     * Request code stored by requestPermission and compared in onRequestPermissionsResult.
     */
    private int REQUEST_PERMISSION_CODE = 1;

    public void requestPermStart(String[] permissions){
        boolean requestPerm = false;

        // requestPerm ends true as soon as one permission is missing; if all are held it stays
        // false.
        for(int i = 0; i < permissions.length; i++){
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPerm = true;
                break;
            } else {
                requestPerm = false;
            }
        }

        if(requestPerm){
            requestPermission(permissions, 1);
        } else {
            shareButtons("save");
        }
    }

    /**
     * Asks only for the permissions not yet held; if none are missing no request is made.
     */
    private void requestPermission(String[] permission, int requestCode) {
        REQUEST_PERMISSION_CODE = requestCode;

        ArrayList<String> requestPermArray = new ArrayList<String>();

        for(int i = 0; i < permission.length; i++){
            if (ActivityCompat.checkSelfPermission(this, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPermArray.add(permission[i]);
            }
        }

        String[] requestPerm = requestPermArray.toArray(new String[requestPermArray.size()]);

        if(requestPerm.length > 0){
            // needed ends true if any missing permission reports that a rationale should be shown,
            // and false otherwise.
            boolean needed = true;

            for(int i = 0; i < requestPerm.length; i++){
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestPerm[i])) {
                    needed = true;
                    break;
                } else {
                    needed = false;
                }
            }

            // If the system says a reason should be shown for any missing permission, a toast
            // gives it before the request is made again.
            if (needed) {
                Toast.makeText(this, R.string.permission_need, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, requestPerm, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_PERMISSION_CODE) {
            // granted ends true only if every result is PERMISSION_GRANTED; an empty result array
            // leaves it false.
            boolean granted = false;

            for(int i = 0; i < grantResults.length; i++){
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }

            if(granted){
                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
            }

            // Saves once the first requested permission is granted; the gallery button asks for
            // just one.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareButtons("save");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
