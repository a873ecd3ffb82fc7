/*
 * Robolectric tests that drive the launched main activity as a player would, through clicks, dial
 * drags and a main looper whose clock the tests advance by hand. They then check views, sounds,
 * vibration, started intents and the log lines written by the ad and analytics stubs. Each test
 * first calls launch, which seeds or skips the first-run preference and starts the app through
 * Start.launch. The helpers build on one another, from touch to dialTo to enterNumber to openSafe.
 * The later tests pin down numbers the game rests on: the hit and check windows, how the dial
 * angle folds past a half turn and how many numbers each safe needs.
 */
package com.jallevan.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the lifecycle test can pause and stop the activity it launched.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    /**
     * Unless firstRun is set, the firststart value "1" is committed synchronously before
     * Start.launch, so it is already stored when the activity is created. With firstRun set, the
     * preferences stay empty and the tutorial appears, as
     * startButtonShowsTheTutorialOnFirstRunOnly checks.
     */
    private void launch(boolean firstRun) throws Exception {
        if (!firstRun) {
            RuntimeEnvironment.getApplication().getSharedPreferences("var_com.jallevan.safe", 0).edit()
                    .putString("firststart", "1").commit();
        }
        controller = Start.launch();
        activity = (MainActivity) controller.get();
    }

    /**
     * The animation library keeps its running animations in static lists, and its frame loop does
     * not outlive a test's looper: what a test leaves running would stall the next test's.
     */
    @After
    public void clearAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    /**
     * Moves the paused main looper's clock forward and runs the tasks that fall due in that span;
     * this is how countdowns, animations and delayed steps happen in these tests.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * performClick returns false when the view has no click listener, so the assertion also
     * catches a button that was never wired.
     */
    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    /** Touches the dial at a whole angle; the half degree keeps the app's truncation on it. */
    private void touch(int action, int degrees) {
        View dial = view(R.id.safe_layout);
        // Angles run clockwise from the top of the dial; signum leaves 0 at 0 and pushes 40 to
        // 40.5 and -30 to -30.5, away from zero.
        double r = Math.toRadians(degrees + Math.signum(degrees) * 0.5);
        // The point lies 100 px from the dial's centre, x by sine and y by minus cosine because
        // screen y grows downward: 40.5 degrees gives about 64.9 px right and 76.0 px up, with
        // down and event times of 0.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                (float) (dial.getWidth() / 2 + 100 * Math.sin(r)), (float) (dial.getHeight() / 2 - 100 * Math.cos(r)), 0));
    }

    /** Drags the dial, within a half turn of the finger, so that it ends at the given angle. */
    private void dialTo(int angle) {
        // endAngle is cut to whole degrees and the difference folded into -180..180, so the drag
        // takes the short way round: from 170 to -168 the raw -338 becomes 22.
        int by = angle - (int) activity.endAngle;
        by = by > 180 ? by - 360 : by < -180 ? by + 360 : by;
        // The finger starts at -90 for a positive turn and at 90 for a negative one, so even a 180
        // degree drag stays on the upper half of the dial and never crosses its bottom point.
        int from = by >= 0 ? -90 : 90;
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, from + by);
        touch(MotionEvent.ACTION_UP, from + by);
    }

    /** Turns away into the back half of a 6 degree step, then onto the target, and holds it 1 s. */
    private void enterNumber() {
        // away starts 12 degrees from the target toward zero and is lowered until its remainder by
        // 6 has a size of 4 or 5. Target 40 keeps 28, target 42 goes from 30 to 29, and target -42
        // goes from -30 down to -34. Java's remainder keeps the sign of away, hence the Math.abs.
        int target = Math.round(activity.newPoint);
        int away = target + (target > 0 ? -12 : 12);
        while (Math.abs(away % 6) <= 3) {
            away--;
        }
        dialTo(away);
        dialTo(target);
        idle(1000);
    }

    private void startSafe() {
        click(R.id.start_but);
        idle(600);
    }

    private void openSafe() {
        startSafe();
        // nextSafe is read after startSafe: when it is 0 the test enters two numbers, otherwise
        // three, as secondSafeNeedsThreeNumbers expects.
        for (int i = activity.nextSafe == 0 ? 2 : 3; i > 0; i--) {
            enterNumber();
        }
        // Gives the opening time to run before callers check the share screen.
        idle(2500);
    }

    private void startGame() {
        click(R.id.menu_start);
        idle(600);
    }

    /**
     * The list of log items under the tag, as one string that tests search with contains.
     */
    private String log(String tag) {
        return ShadowLog.getLogsForTag(tag).toString();
    }

    /** Puts an app on the phone that handles the intent. */
    private void install(Intent intent, String app) {
        // addResolveInfoForIntent makes the shadow package manager resolve this intent to the
        // made-up app, which is what Share.shareButtons checks with resolveActivity before it
        // targets a package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Duration of the last vibrate request; 0 when there was none.
     */
    private long vibrated() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    // What the player does

    @Test
    public void launchShowsTheMenuAndRequestsAds() throws Exception {
        // Launched as a returning player. The interstitial counts as loaded at once because the
        // InterstitialAd stub's loadAd sets its flag, and the banner and the appview hit are found
        // in the lines that the stubs log.
        launch(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, view(R.id.startscreen).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menu_start).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menu_more).getVisibility());
        assertTrue(activity.adv.interstitial.isLoaded());
        assertTrue(log("AdView").contains("banner loaded"));
        assertTrue(log("Tracker").contains("type=appview"));
    }

    @Test
    public void moreGamesOpensTheStoreOrTheWebPage() throws Exception {
        launch(false);
        // No app resolves the store link yet, and the shadow records a started intent regardless,
        // so the first click yields the market URI.
        click(R.id.menu_more);
        assertEquals("market://search?q=pub:Sample+Games", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(log("Tracker").contains("action=More tests"));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Games"));
        install(web, "browser");
        // From here startActivity throws for an intent that nothing resolves, so the market intent
        // fails and the click must fall back to the web page the browser was installed for.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.menu_more);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void startGameShowsTheFirstSafe() throws Exception {
        launch(false);
        startGame();
        assertEquals(View.INVISIBLE, view(R.id.startscreen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_back).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.start_layout).getVisibility());
        // Safe 1 shows 2 numbers, max difficulty, vibration on and a 90 s limit, with its third
        // lock hidden.
        assertEquals("1", text(R.id.start_text_safe));
        assertEquals("2", text(R.id.start_text_key));
        assertEquals("max", text(R.id.start_text_diff));
        assertEquals("on", text(R.id.start_text_vibro));
        assertEquals("90 sec", text(R.id.start_text_time));
        assertEquals(View.GONE, view(R.id.three_form).getVisibility());
        assertTrue(log("Tracker").contains("action=Start game"));
    }

    @Test
    public void startButtonShowsTheTutorialOnFirstRunOnly() throws Exception {
        // With firstRun set, the start button leads to the first tutorial page instead of the
        // safe, and entering a number brings up the second page.
        launch(true);
        startGame();
        startSafe();
        assertEquals(View.INVISIBLE, view(R.id.start_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());
        assertEquals(R.mipmap.tutor_01, image(R.id.tutor_img));
        click(R.id.button_next2);
        idle(600);
        assertEquals(View.INVISIBLE, view(R.id.tutorial).getVisibility());

        enterNumber();
        assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());
        assertEquals(R.mipmap.tutor_02, image(R.id.tutor_img));
        click(R.id.button_next2);
        idle(600);

        // After going back and starting again in the same activity, neither page shows.
        activity.onBackPressed();
        idle(600);
        startGame();
        startSafe();
        assertEquals(View.INVISIBLE, view(R.id.tutorial).getVisibility());
        enterNumber();
        assertEquals(View.INVISIBLE, view(R.id.tutorial).getVisibility());
    }

    @Test
    public void turningTheDialHitsAndMarksTheLock() throws Exception {
        launch(false);
        startGame();
        startSafe();
        // Read before any touch: the target angle and the arrow direction, which must flip after
        // the hit.
        int target = Math.round(activity.newPoint);
        boolean left = activity.leftArrow;
        // The first touch starts the countdown, which reads 89 s one second later.
        touch(MotionEvent.ACTION_DOWN, 0);
        idle(1000);
        assertEquals("Time: 89 sec", text(R.id.timer));

        dialTo(target);
        // The rotation may differ from the target by up to 1 degree.
        assertEquals(target, view(R.id.safe_open).getRotation(), 1);
        // A hit vibrates for 300 ms and plays the click, and the first lock turns orange; after a
        // 1 s hold it turns green, the arrow points the other way and the unlock sound plays.
        assertEquals(300, vibrated());
        assertTrue(activity.click3.isPlaying());
        assertEquals(R.mipmap.lock_orange, image(R.id.one));
        idle(1000);
        assertEquals(R.mipmap.lock_green, image(R.id.one));
        assertEquals(left ? R.mipmap.safe_arrow_right : R.mipmap.safe_arrow_left, image(R.id.safe_arrow));
        assertTrue(activity.unlock_step.isPlaying());
    }

    @Test
    public void twoNumbersOpenTheFirstSafe() throws Exception {
        launch(false);
        startGame();
        openSafe();
        assertEquals(View.INVISIBLE, view(R.id.safe_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.share_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_next).getVisibility());
        assertEquals("I opened the safe!", text(R.id.share_text));
        assertNotNull(((ImageView) view(R.id.share_safe)).getDrawable());
        // The first surprise slot shows the same picture as the inside of the safe.
        assertEquals(image(R.id.safe_inner), image(R.id.surprise0));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(activity.win).getState());
        assertTrue(log("Tracker").contains("label=Open safe: 0"));
    }

    @Test
    public void countdownRunsOutAndLoses() throws Exception {
        launch(false);
        startGame();
        startSafe();
        touch(MotionEvent.ACTION_DOWN, 0);
        // 70 s in, 20 s remain and the hurry sign is still hidden; one second later, at 19 s, it
        // shows.
        idle(70000);
        assertEquals(View.INVISIBLE, view(R.id.hurry).getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.hurry).getVisibility());
        assertEquals("Time: 19 sec", text(R.id.timer));
        idle(10000);
        // Seconds are padded to two digits.
        assertEquals("Time: 09 sec", text(R.id.timer));
        idle(9000);
        // 70 + 1 + 10 + 9 = 90 s, the whole limit of safe 1, so the police, repeat screen and lose
        // sound appear.
        assertEquals("Time: 00 sec", text(R.id.timer));
        assertEquals(View.VISIBLE, view(R.id.police).getVisibility());
        assertTrue(activity.policeAnimation.isRunning());
        assertEquals(View.VISIBLE, view(R.id.repeat_lauout).getVisibility());
        assertTrue(activity.lose.isPlaying());
        // After the loss, a 90 degree drag leaves the dial at 0.
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 90);
        assertEquals(0f, view(R.id.safe_open).getRotation(), 0);
    }

    @Test
    public void repeatAfterLossSetsUpTheSameSafe() throws Exception {
        launch(false);
        startGame();
        openSafe();
        click(R.id.button_next);
        startSafe();
        touch(MotionEvent.ACTION_DOWN, 0);
        // Safe 2 also has 90 s, so 91 s after the first touch the player has lost; repeat2 must
        // bring back safe 2 with a full 90 s.
        idle(91000);
        click(R.id.repeat2);
        assertEquals(View.INVISIBLE, view(R.id.repeat_lauout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.police).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.start_layout).getVisibility());
        assertEquals("2", text(R.id.start_text_safe));
        assertEquals("Time: 90 sec", text(R.id.timer));
        startSafe();
        touch(MotionEvent.ACTION_DOWN, 0);
        // The new countdown runs again from the next touch.
        idle(1000);
        assertEquals("Time: 89 sec", text(R.id.timer));
    }

    @Test
    public void fiveSafesLeadToTheFinalScreen() throws Exception {
        launch(false);
        startGame();
        for (int safe = 1; safe <= 4; safe++) {
            assertEquals(String.valueOf(safe), text(R.id.start_text_safe));
            openSafe();
            assertEquals(View.VISIBLE, view(R.id.share_layout).getVisibility());
            click(R.id.button_next);
        }
        assertEquals("5", text(R.id.start_text_safe));
        // The fifth safe has 60 s, so after 41 s the hurry sign shows at 19 s, one second past the
        // 20 s point, as on safe 1.
        assertEquals("60 sec", text(R.id.start_text_time));
        assertEquals("Time: 60 sec", text(R.id.timer));
        startSafe();
        touch(MotionEvent.ACTION_DOWN, 0);
        idle(41000);
        assertEquals(View.VISIBLE, view(R.id.hurry).getVisibility());
        assertEquals("Time: 19 sec", text(R.id.timer));
        // Like safes 2 to 4, the fifth takes three numbers.
        for (int i = 0; i < 3; i++) {
            enterNumber();
        }
        idle(2500);
        // On the final screen the next button is gone and the finish picture replaces the safe
        // picture.
        click(R.id.button_next);
        assertEquals(View.VISIBLE, view(R.id.repeat).getVisibility());
        assertEquals(View.GONE, view(R.id.button_next).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.share_finish).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.share_safe).getVisibility());
        assertEquals("I opened all five safes!", text(R.id.share_text));
        assertTrue(activity.totalwin.isPlaying());
        for (int i = 0; i < 5; i++) {
            // getIdentifier finds surprise0 to surprise4 by name at run time, and each must hold a
            // drawable.
            int slot = activity.getResources().getIdentifier("surprise" + i, "id", activity.getPackageName());
            assertNotNull(((ImageView) view(slot)).getDrawable());
        }
    }

    @Test
    public void backAndRepeatReturnToTheStartScreen() throws Exception {
        launch(false);
        startGame();
        startSafe();
        touch(MotionEvent.ACTION_DOWN, 0);
        // Back during a running countdown returns to the start screen and halts it: the timer text
        // is unchanged 5 s later.
        activity.onBackPressed();
        idle(600);
        assertEquals(View.VISIBLE, view(R.id.startscreen).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.start_layout).getVisibility());
        String time = text(R.id.timer);
        idle(5000);
        assertEquals(time, text(R.id.timer));
        assertTrue(log("Tracker").contains("action=Repeat game"));

        startGame();
        // The back button on the safe's start panel also leads to the start screen, where back
        // finishes the activity.
        click(R.id.button_back);
        idle(600);
        assertEquals(View.VISIBLE, view(R.id.startscreen).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareButtonsSendTheCard() throws Exception {
        launch(false);
        startGame();
        openSafe();
        // No app is registered for the send intent, so Share.shareButtons wraps it in a chooser;
        // the same happens for the Instagram button below.
        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I play in the game Safe #safe https://"));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        // The picture travels as a FileProvider content URI, and reading a first byte proves the
        // cache file was written.
        assertTrue(activity.getContentResolver().openInputStream(picture).read() >= 0);

        click(R.id.in);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Once an app resolves the VK-targeted image intent, Share starts it for a result instead
        // of opening a chooser, keeping the VK package and the picture.
        install(new Intent(Intent.ACTION_SEND).setPackage("com.vkontakte.android").setType("image/png"), "com.vkontakte.android");
        click(R.id.vk);
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.vkontakte.android", sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveAsksForStorageThenSavesThePicture() throws Exception {
        launch(false);
        startGame();
        openSafe();
        click(R.id.gal);
        // Without the storage permission, the gallery button asks for it first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // insertImage inserts a row and writes the picture to the URI it gets back. Fixing the
        // next insert id at 1 makes that URI the one with the registered stream, so the bytes land
        // in saved.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(1);
        // Granting the permission in the callback saves the picture and shows the saved toast.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("The picture is saved to the gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 0);
    }

    @Test
    public void showAdShowsEverySecondCallWazzappsFirst() throws Exception {
        launch(false);
        startGame();
        // The first game start logs one ad under WazzAdvertising and shows no interstitial.
        assertEquals(1, ShadowLog.getLogsForTag("WazzAdvertising").size());
        click(R.id.button_back);
        idle(600);
        assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
        startGame();
        assertEquals(1, ShadowLog.getLogsForTag("WazzAdvertising").size());
        // The second start shows the interstitial instead. The stub's show clears its loaded flag,
        // so a true isLoaded means the ad was loaded again afterwards.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(activity.adv.interstitial.isLoaded());
    }

    @Test
    public void activityResultsAndLifecycle() throws Exception {
        launch(false);
        assertTrue(log("GoogleAnalytics").contains("start MainActivity"));
        // The menu key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        // 101 is Share's VK request code and must log nothing. 0x10001 has 1 in its upper 16 bits,
        // which FragmentActivity reads as a fragment's request; it finds none pending and logs
        // under its own tag.
        activity.onActivityResult(101, 0, null);
        assertEquals(0, ShadowLog.getLogsForTag("FragmentActivity").size());
        activity.onActivityResult(0x10001, 0, null);
        assertEquals(1, ShadowLog.getLogsForTag("FragmentActivity").size());

        startGame();
        startSafe();
        touch(MotionEvent.ACTION_DOWN, 0);
        idle(2000);
        // Pausing and stopping halts the countdown, which reads 88 s after 2 s and stays there for
        // the next 5 s; the analytics stub logs the stop.
        controller.pause().stop();
        idle(5000);
        assertEquals("Time: 88 sec", text(R.id.timer));
        assertTrue(log("GoogleAnalytics").contains("stop MainActivity"));
    }

    // Rules the game rests on

    @Test
    public void hitWindowIsThreeDegreesAndCheckWindowDependsOnTheSafe() throws Exception {
        launch(false);
        startGame();
        startSafe();
        // Set by hand so the window edges are exact: 37 is 3.5 degrees off and gives no vibration,
        // while 40 is 0.5 off and hits.
        activity.newPoint = 40.5f;
        dialTo(37);
        assertEquals(0, vibrated());
        dialTo(40);
        assertEquals(300, vibrated());
        // held 10.5 degrees off after the hit: inside the 12 degree check window of safes 1 and 2
        dialTo(51);
        idle(1000);
        assertTrue(activity.oneClick);
        assertTrue(activity.oneOpen);

        // One more number opens safe 1, safe 2 is opened normally, and safe 3 gets the same 40.5
        // target.
        enterNumber();
        idle(2500);
        click(R.id.button_next);
        openSafe();
        click(R.id.button_next);
        startSafe();
        activity.newPoint = 40.5f;
        dialTo(40);
        dialTo(51);
        idle(1000);
        assertTrue(activity.oneClick);
        // On safe 3 the same 10.5 degree offset still hits but leaves oneOpen false, so this
        // safe's check window is narrower.
        assertFalse(activity.oneOpen);
    }

    @Test
    public void dialAngleFoldsIntoHalfTurnsBeforeTheTargetCheck() throws Exception {
        launch(false);
        startGame();
        startSafe();
        // 170 is 21.5 degrees short of -168.5 around the circle, so dialing there gives no hit.
        activity.newPoint = -168.5f;
        dialTo(170);
        assertEquals(0, vibrated());
        touch(MotionEvent.ACTION_DOWN, 0);
        // A 22.5 degree finger move turns the dial from 170 past 180 to 192, which is shown as
        // -168 and hits the target.
        touch(MotionEvent.ACTION_MOVE, 22);
        assertEquals(-168f, view(R.id.safe_open).getRotation(), 0);
        assertEquals(300, vibrated());
        touch(MotionEvent.ACTION_UP, 22);
        touch(MotionEvent.ACTION_DOWN, 0);
        // Turning back 30 degrees takes -168 to -198, which folds to 162.
        touch(MotionEvent.ACTION_MOVE, -30);
        assertEquals(162f, view(R.id.safe_open).getRotation(), 0);
    }

    @Test
    public void secondSafeNeedsThreeNumbers() throws Exception {
        launch(false);
        startGame();
        openSafe();
        click(R.id.button_next);
        startSafe();
        // After two numbers on safe 2 the second lock is green but the safe stays shut; only the
        // third number opens it.
        enterNumber();
        enterNumber();
        idle(2500);
        assertEquals(R.mipmap.lock_green, image(R.id.two));
        assertEquals(View.INVISIBLE, view(R.id.share_layout).getVisibility());
        enterNumber();
        idle(2500);
        assertEquals(View.VISIBLE, view(R.id.share_layout).getVisibility());
    }

    @Test
    public void permissionRationaleDenialAndGrant() throws Exception {
        launch(false);
        startGame();
        openSafe();
        // With the rationale flag set, a toast explains the need before the request is made.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.gal);
        assertEquals("The gallery permission is needed to save the picture", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // A denial shows its toast and inserts nothing into the media store.
        click(R.id.gal);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());

        // Once the permission is held, the button saves at once with a single insert.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.gal);
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
