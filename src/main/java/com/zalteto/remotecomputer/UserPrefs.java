/*
 * Counts app launches in the private "remotecomputer" preferences and offers a rating dialog once
 * both a launch threshold and a day threshold are met, with each button rewriting those counters.
 * It also runs guided tours: learnUserHome and learnUserMenu map view ids to title and message
 * pairs and pass a key iterator to showLesson, which shows one ShowcaseView and starts the next
 * one from its hide callback. The Activity given to the tour methods is cast to
 * TransmissionActivity, so callers must pass that type. Lessons appear in HashMap key order, not
 * in the order the entries were added.
 */
package com.zalteto.remotecomputer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.HashMap;
import java.util.Iterator;

public class UserPrefs {

    /**
     * The prompt needs at least this many days since the first recorded launch and also
     * LAUNCHES_UNTIL_PROMPT launches.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * Used only to build the store URI opened by the positive button.
     */
    private static final String APP_PNAME = "com.zalteto.remotecomputer";
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Does nothing once "dontshowagain" is set. For example, the third launch four days after the
     * first gives a count of 3 and more than 3 days elapsed, so the dialog appears.
     */
    public static void app_launched(Activity mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences("remotecomputer", Context.MODE_PRIVATE);

        if (!prefs.getBoolean("dontshowagain", false))
        {
            SharedPreferences.Editor editor = prefs.edit();

            // With no stored count, the first call reads 0 and stores 1.
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // A stored 0 means no first-launch time has been recorded yet.
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

            if (date_firstLaunch == 0)
            {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // The day length is computed in int before being added to the long: 3 days gives
            // 259,200,000 ms. Values above 24 days would exceed the int range.
            if (launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstLaunch + (1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT))
            {
                // The dialog keeps this same editor, and its buttons write to it and apply again
                // after the user chooses.
                showRateDialog(editor, mContext);
            }

            // Runs whether or not the dialog was shown, so the new count is saved before any
            // button is pressed.
            editor.apply();
        }
    }


    /**
     * Can be called with a null editor; then no button changes the preferences, and the positive
     * button only opens the store page.
     */
    public static void showRateDialog(final SharedPreferences.Editor editor, final Activity mContext)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(mContext.getString(R.string.usersprefs_rate_dialog_title_prefix) + mContext.getString(R.string.app_name));
        dialog.setMessage(mContext.getString(R.string.usersprefs_rate_dialog_message_prefix) + mContext.getString(R.string.app_name) + mContext.getString(R.string.usersprefs_rate_dialog_message_suffix));

        dialog.setPositiveButton(R.string.usersprefs_rate_dialog_positive_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null)
                {
                    // Resets both the date and the count, so the prompt needs two more launches
                    // and another full day period before it returns.
                    editor.putLong("date_firstlaunch", System.currentTimeMillis());
                    editor.putLong("launch_count", 1);
                    editor.apply();
                }
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
            }
        });

        dialog.setNeutralButton(R.string.usersprefs_rate_dialog_neutral_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null)
                {
                    // Only the count is reset; the first-launch date stays old, so the prompt
                    // reappears on the second launch after this one.
                    editor.putLong("launch_count", 1);
                    editor.apply();
                }
            }

        });

        dialog.setNegativeButton(R.string.usersprefs_rate_dialog_negative_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null)
                {
                    // Once this is set, app_launched skips all counting, so the dialog never
                    // appears from there again.
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
            }});

        dialog.show();
    }

    /**
     * Closes the drawer first so the targets on the main screen are visible. singleShot is passed
     * through to every lesson.
     */
    public static void learnUserHome(Activity mContext, Boolean singleShot)
    {
        ((TransmissionActivity) mContext).showButton();

        // On ferme le drawer si besoin
        if(((TransmissionActivity) mContext).getmNavigationDrawerFragment().isDrawerOpen())
            ((TransmissionActivity) mContext).getmNavigationDrawerFragment().closeDrawer();

        // Each value holds the title at index 0 and the message at index 1, as read by showLesson.
        final HashMap<Integer, String[]> toLearn = new HashMap<Integer, String[]>();
        toLearn.put(R.id.clavier, new String[]{mContext.getString(R.string.usersprefs_learn_home_clavier_course_title), mContext.getString(R.string.usersprefs_learn_home_clavier_course_message)});
        toLearn.put(R.id.screenCapture, new String[]{mContext.getString(R.string.usersprefs_learn_home_screencapture_course_title), mContext.getString(R.string.usersprefs_learn_home_screencapture_course_message)});
        toLearn.put(R.id.audio, new String[]{mContext.getString(R.string.usersprefs_learn_home_audio_course_title), mContext.getString(R.string.usersprefs_learn_home_audio_course_message)});
        toLearn.put(R.id.ecran, new String[]{mContext.getString(R.string.usersprefs_learn_home_ecran_course_title), mContext.getString(R.string.usersprefs_learn_home_ecran_course_message)});
        toLearn.put(R.id.drag_drop, new String[]{mContext.getString(R.string.usersprefs_learn_home_drag_drop_course_title), mContext.getString(R.string.usersprefs_learn_home_drag_drop_course_message)});
        toLearn.put(R.id.zoom, new String[]{mContext.getString(R.string.usersprefs_learn_home_zoom_course_title), mContext.getString(R.string.usersprefs_learn_home_zoom_course_message)});

        // This single iterator is shared by every chained callback, and each lesson consumes one
        // key.
        Iterator<Integer> iter = toLearn.keySet().iterator();

        // A null scroll view makes showLesson skip scrolling, since these targets are not in the
        // drawer.
        UserPrefs.showLesson(iter, toLearn, mContext, R.style.CustomShowcaseThemeVert, null, singleShot);

    }


    /**
     * Posting delays the scroll until the scroll view processes its queue. It scrolls to the top,
     * then to the view's bottom edge, which is measured relative to its parent.
     */
    public static void scroolToView(final View view, final ScrollView scrollView)
    {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.scrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * Runs one step of the tour. It returns without showing anything when the iterator is empty,
     * which ends the chain. The next step starts only when the current showcase has finished
     * hiding.
     */
    private static void showLesson(final Iterator<Integer> iter, final HashMap<Integer, String[]> toLearn, final Activity activity, final int theme, final ScrollView scrollView, final boolean singleShot)
    {
        if (iter.hasNext()) {
            final Integer id = iter.next();

            if (scrollView != null)
                UserPrefs.scroolToView(activity.findViewById(id), scrollView);

            ShowcaseView.Builder builder = new ShowcaseView.Builder(activity)
                    .setTarget(new ViewTarget(id, activity))
                    .setContentTitle(toLearn.get(id)[0])
                    .setContentText(toLearn.get(id)[1])
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            // Once the zoom lesson closes, the activity's temporary button is
                            // shown.
                            if (id == R.id.zoom) {
                                ((TransmissionActivity) activity).showTempButton();
                            }
                            UserPrefs.showLesson(iter, toLearn, activity, theme, scrollView, singleShot);

                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                        }
                    })
                    .hideOnTouchOutside()
                    .withNewStyleShowcase()
                    .setStyle(theme);
            // Marks this showcase with the view id, so ShowcaseView can treat each target as
            // already seen on later runs.
            if (singleShot)
                builder.singleShot(id);

            builder.build();
        }
    }

    /**
     * Opens the drawer so the menu targets can be showcased.
     */
    public static void learnUserMenu(Activity mContext, Boolean singleShot)
    {
        // On ouvre le drawer si besoin
        if(!((TransmissionActivity) mContext).getmNavigationDrawerFragment().isDrawerOpen())
            ((TransmissionActivity) mContext).getmNavigationDrawerFragment().openDrawer();


        final HashMap<Integer, String[]> toLearn = new HashMap<Integer, String[]>();
        toLearn.put(R.id.imageView2, new String[]{ mContext.getString(R.string.app_name) + mContext.getString(R.string.usersprefs_learn_menu_imageView2_title_suffix), mContext.getString(R.string.usersprefs_learn_menu_imageView2_message)});
        toLearn.put(R.id.imgAvatar1, new String[]{mContext.getString(R.string.app_name) + mContext.getString(R.string.usersprefs_learn_menu_imageAvatar1_title_suffix), mContext.getString(R.string.usersprefs_learn_menu_imageAvatar1_message)});
        toLearn.put(R.id.start, new String[]{mContext.getString(R.string.usersprefs_learn_menu_start_title), mContext.getString(R.string.usersprefs_learn_menu_start_message)});
        toLearn.put(R.id.frequence, new String[]{mContext.getString(R.string.usersprefs_learn_menu_frequence_title), mContext.getString(R.string.usersprefs_learn_menu_frequence_message)});
        toLearn.put(R.id.ip, new String[]{mContext.getString(R.string.usersprefs_learn_menu_ip_title), mContext.getString(R.string.usersprefs_learn_menu_ip_message)});
        toLearn.put(R.id.list_ips, new String[]{mContext.getString(R.string.usersprefs_learn_menu_list_ips_title), mContext.getString(R.string.usersprefs_learn_menu_list_ips_message)});
        toLearn.put(R.id.refresh_servers, new String[]{mContext.getString(R.string.usersprefs_learn_menu_refresh_servers_title), mContext.getString(R.string.usersprefs_learn_menu_refresh_servers_message)});

        // The ad lesson is added only when the drawer's ad view is not GONE.
        if(((TransmissionActivity) mContext).getmNavigationDrawerFragment().getAdView().getVisibility() != View.GONE)
            toLearn.put(R.id.adView, new String[]{mContext.getString(R.string.usersprefs_learn_menu_adview_title), mContext.getString(R.string.usersprefs_learn_menu_adview_message)});


        Iterator<Integer> iter = toLearn.keySet().iterator();

        // Passes the drawer's scroll view, so each target is scrolled into view before its
        // showcase appears.
        UserPrefs.showLesson(iter, toLearn, mContext, R.style.CustomShowcaseThemeMarron, ((TransmissionActivity) mContext).getmNavigationDrawerFragment().getScrollView(), singleShot);
    }
}
