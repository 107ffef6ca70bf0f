/*
 * Checks the home screen's first-run behaviour through the SharedPreferences file
 * "remotecomputer". It covers launch counting, when the rate prompt appears and what its buttons
 * store, and the ShowcaseView lessons for home and menu. Each launch builds a new activity and
 * runs one second of main-looper time so that posted lessons and dialogs appear. Lessons are
 * walked the way a user walks them, by pressing each one's button, and each title is read by
 * reflection.
 */
package com.zalteto.remotecomputer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The start, the rate prompt, the home and menu lessons. */
@RunWith(RobolectricTestRunner.class)
public class TransmissionActivityTest {
    /**
     * Milliseconds in a day: 86400000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs() {
        // The file name and the keys launch_count, date_firstlaunch and dontshowagain must match
        // what the app writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("remotecomputer", Context.MODE_PRIVATE);
    }

    private static TransmissionActivity launch() {
        TransmissionActivity activity = Robolectric.buildActivity(TransmissionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** The lesson showing, or null */
    private static ShowcaseView lesson(Activity activity) {
        // Lessons are added as children of the content frame, so only its direct children are
        // searched.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing())
                return (ShowcaseView) content.getChildAt(i);
        return null;
    }

    /** Hides each lesson with its button, as a user does, and returns the titles seen. */
    private static List<String> followLessons(Activity activity) throws Exception {
        List<String> titles = new ArrayList<String>();
        // The cap of 20 ends the loop if a lesson never hides.
        for (ShowcaseView lesson; (lesson = lesson(activity)) != null && titles.size() < 20; ) {
            // Reads the private fields textDrawer and titleString of the ShowcaseView library.
            // Renaming either one in the library breaks this reflection.
            Field drawer = ShowcaseView.class.getDeclaredField("textDrawer");
            drawer.setAccessible(true);
            Field title = drawer.getType().getDeclaredField("titleString");
            title.setAccessible(true);
            titles.add(title.get(drawer.get(lesson)).toString());
            // showcase_button is the library's own button id, not one of the app's.
            lesson.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return titles;
    }

    private static HashSet<String> strings(Activity activity, int... ids) {
        HashSet<String> texts = new HashSet<String>();
        for (int id : ids)
            texts.add(activity.getString(id));
        return texts;
    }

    @Test
    public void startOpensHomeAndDrawerAndCountsTheLaunch() {
        TransmissionActivity activity = launch();
        assertTrue(activity.findViewById(R.id.clavier).isShown());
        assertTrue(activity.getmNavigationDrawerFragment().getScrollView().findViewById(R.id.ip) != null);
        // The count rises by one on each launch: 1 now and 2 after the next.
        assertEquals(1, prefs().getLong("launch_count", 0));
        launch();
        assertEquals(2, prefs().getLong("launch_count", 0));
    }

    @Test
    public void homeLessonShowsEachControlOnceThenNotAgain() throws Exception {
        TransmissionActivity activity = launch();
        // The home lesson runs with the drawer closed.
        assertFalse(activity.getmNavigationDrawerFragment().isDrawerOpen());
        List<String> titles = followLessons(activity);
        assertEquals(6, titles.size());
        assertEquals(strings(activity, R.string.usersprefs_learn_home_clavier_course_title, R.string.usersprefs_learn_home_screencapture_course_title,
                R.string.usersprefs_learn_home_audio_course_title, R.string.usersprefs_learn_home_ecran_course_title,
                R.string.usersprefs_learn_home_drag_drop_course_title, R.string.usersprefs_learn_home_zoom_course_title), new HashSet<String>(titles));
        // Once the last home lesson is closed, the temporary button is showing.
        assertTrue(activity.findViewById(R.id.temp_button).isShown());

        // A second launch shows no lesson, but menu item 2 below replays all six.
        assertNull(lesson(launch()));

        TransmissionActivity again = launch();
        shadowOf(again).clickMenuItem(2);
        assertEquals(6, followLessons(again).size());
    }

    @Test
    public void menuLessonOpensDrawerAndShowsAdOnlyWhileItTakesSpace() throws Exception {
        TransmissionActivity activity = launch();
        // The home lessons are cleared first, so only the menu lessons are counted below.
        followLessons(activity);
        shadowOf(activity).clickMenuItem(3);
        assertTrue(activity.getmNavigationDrawerFragment().isDrawerOpen());
        List<String> titles = followLessons(activity);
        // With the ad view visible the menu lesson has 8 steps; with it GONE it has 7, because the
        // ad step is left out.
        assertEquals(8, titles.size());
        assertTrue(titles.contains(activity.getString(R.string.usersprefs_learn_menu_adview_title)));
        // This title is the app name followed by a suffix string.
        assertTrue(titles.contains(activity.getString(R.string.app_name) + activity.getString(R.string.usersprefs_learn_menu_imageView2_title_suffix)));

        activity.getmNavigationDrawerFragment().getAdView().setVisibility(View.GONE);
        shadowOf(activity).clickMenuItem(3);
        titles = followLessons(activity);
        assertEquals(7, titles.size());
        assertFalse(titles.contains(activity.getString(R.string.usersprefs_learn_menu_adview_title)));
    }

    @Test
    public void ratePromptWaitsForThreeLaunchesAndThreeDays() {
        launch();
        launch();
        launch();
        // Three launches within the first day are not enough on their own.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs().edit().clear().commit();
        launch();
        // After the first launch, the first-launch date is moved back three days. The second
        // launch still shows nothing, and the third shows the prompt, so both three launches and
        // three days are needed.
        prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Launches a third time, three days after the first, and presses a button of the prompt. */
    private static TransmissionActivity answerPrompt(int button) {
        // A count of 2 makes this launch the third, and four days back passes the date condition.
        prefs().edit().putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        TransmissionActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void ratePromptButtons() {
        TransmissionActivity activity = answerPrompt(AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.zalteto.remotecomputer", market.getDataString());
        assertEquals(1, prefs().getLong("launch_count", 0));
        // After the positive button, launch_count is 1 and the first-launch date is within the
        // last day.
        assertTrue(prefs().getLong("date_firstlaunch", 0) > System.currentTimeMillis() - DAY);

        answerPrompt(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, prefs().getLong("launch_count", 0));
        // After the neutral button, launch_count is 1 but the first-launch date stays more than
        // three days back.
        assertTrue(prefs().getLong("date_firstlaunch", 0) < System.currentTimeMillis() - 3 * DAY);

        answerPrompt(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("dontshowagain", false));
        launch();
        launch();
        assertEquals(3, prefs().getLong("launch_count", 0));
        // The latest dialog is still the one just answered, now dismissed, so no new prompt came
        // up at three launches.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void ratePromptFromMenuChangesNothingStored() {
        TransmissionActivity activity = launch();
        // A snapshot of every stored preference as one string, compared once the three buttons
        // have been pressed.
        String before = prefs().getAll().toString();
        for (int button : Arrays.asList(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE)) {
            shadowOf(activity).clickMenuItem(4);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first started activity is the market page opened by the positive button.
        assertEquals("market://details?id=com.zalteto.remotecomputer", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(before, prefs().getAll().toString());
    }
}
