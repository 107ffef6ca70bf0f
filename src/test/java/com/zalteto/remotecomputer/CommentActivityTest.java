/*
 * Drives CommentActivity and NewCommentActivity under Robolectric, against the local comment
 * database. Every synchronisation is aimed at port 1 of loopback, so each one fails and ends with
 * a toast. The toasts field counts the toasts expected so far, and each step waits for that count,
 * so no background synchronisation is still running when assertions read the list. Rows come
 * either from the form or straight from the adapter, with dates that increase.
 */
package com.zalteto.remotecomputer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalteto.HospitalMapGoogleSide.model.CommentController;
import com.zalteto.HospitalMapGoogleSide.model.DBAdapter_Comment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Timestamp;
import java.time.Duration;

/** The list, a new comment, edit, delete one, delete all. No service answers here. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    private ActivityController<CommentActivity> comments;
    private DBAdapter_Comment db;
    /** Toasts expected so far, one a synchronisation started by each creation of the list */
    private int toasts;
    /** Date of the last comment stored directly, a second apart each */
    private long date = System.currentTimeMillis() - 60000;
    /** The form's request, to send its result back */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        // rootUrl is a static field, and SynchronisationTest and Launch change it, so it is set
        // again before each test.
        CommentController.rootUrl = "http://127.0.0.1:1/";
        db = new DBAdapter_Comment(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private void open() {
        comments = TestSupport.openComments();
        // Each creation of the list starts one synchronisation, and so one more toast is expected.
        TestSupport.toasts(toasts += 1);
    }

    private void store(String title, String publie) {
        // The date advances 1000 ms before each insert, so later rows are newer: the first is
        // stored at now minus 59000 ms. publie is the string "true" or "false".
        db.insertComment(title, "description", new Timestamp(date += 1000).toString(), "Bob", "android", publie);
    }

    /** Opens the form that the list has just started for a result. */
    private NewCommentActivity form() {
        // The form's request is kept in started so that submit can hand the result back to the
        // same request.
        started = shadowOf(comments.get()).getNextStartedActivityForResult();
        return Robolectric.buildActivity(NewCommentActivity.class, started.intent).setup().get();
    }

    /** Presses telus, fills the form and sends its result back to the list. */
    private NewCommentActivity write(String title, String pseudo) {
        comments.get().findViewById(R.id.telus).performClick();
        return submit(form(), title, pseudo);
    }

    private NewCommentActivity submit(NewCommentActivity form, String title, String pseudo) {
        ((EditText) form.findViewById(R.id.newCommentTitle)).setText(title);
        ((EditText) form.findViewById(R.id.newCommentDescrip)).setText("Une description");
        ((EditText) form.findViewById(R.id.newCommentPseudo)).setText(pseudo);
        form.findViewById(R.id.newCommentNext).performClick();
        // The form's result code is handed back by hand, with no data intent.
        shadowOf(comments.get()).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        // The form finishes only when the submit was accepted; an accepted submit adds one more
        // toast to wait for.
        if (form.isFinishing())
            TestSupport.toasts(toasts += 1);
        // Advances the main looper by one second so that posted list updates are applied before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return form;
    }

    private int shown() {
        // Counts the rows in the adapter, not the views on screen.
        return comments.get().commentView.getAdapter().getCount();
    }

    /** A text of the comment on top of the stack */
    private String current(int id) {
        return ((TextView) comments.get().commentView.getCurrentView().findViewById(id)).getText().toString();
    }

    private String top() {
        return current(R.id.titreComment);
    }

    private Cursor stored(String publie) {
        return db.getCommentsList(publie, 0);
    }

    /** Long-presses the comment's item and picks edit (0) or delete (1) in its context menu. */
    private void contextMenu(String title, int choice) {
        // If no item has this title, item returns null and the call throws. performLongClick must
        // report that the press was handled.
        assertTrue(TestSupport.item(comments.get().commentView, title).performLongClick());
        // The latest dialog is the item's context menu; choice is its position in that menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newCommentIsStoredUnsentAndListedNewestFirst() {
        open();
        write("Premier", "Alice");
        write("Second", "Alice");

        assertEquals(2, shown());
        // Newest first: "Second" was written last.
        assertEquals("Second", top());
        String date = current(R.id.dateComment);
        // The list shows dates as yyyy-MM-dd HH:mm:ss.
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Both comments written through the form are still stored as unsent.
        assertEquals(2, stored("false").getCount());
    }

    @Test
    public void titleAndNicknameAreRequiredAndNicknameComesFromEmailAccount() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Of the two accounts, the form fills the nickname from the part before @ of the e-mail
        // one.
        shadowOf(accounts).addAccount(new Account("pas un e-mail", "local"));
        shadowOf(accounts).addAccount(new Account("jean.dupont@example.org", "com.google"));
        open();
        comments.get().findViewById(R.id.telus).performClick();
        NewCommentActivity form = form();
        assertEquals("jean.dupont", ((EditText) form.findViewById(R.id.newCommentPseudo)).getText().toString());

        assertFalse(submit(form, "", "jean.dupont").isFinishing());
        assertFalse(submit(form, "Titre", "").isFinishing());
        // Each of the two rejected submits adds one error toast on top of the synchronisation
        // toasts.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(form.getString(R.string.new_comment_activity_error_nopseudo_no_title), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored("").getCount());
    }

    @Test
    public void unsentCommentIsEditedAndReceivedOneIsNot() {
        open();
        write("Brouillon", "Alice");
        contextMenu("Brouillon", 0);
        NewCommentActivity form = form();
        assertEquals("Brouillon", ((EditText) form.findViewById(R.id.newCommentTitle)).getText().toString());
        submit(form, "Corrigé", "Alice");
        assertEquals(1, shown());
        assertEquals("Corrigé", top());

        // A row stored with publie "true" counts as already received. recreate reloads the list
        // and starts another synchronisation, which means one more toast.
        store("Reçu", "true");
        comments.get().recreate();
        TestSupport.toasts(toasts += 1);
        // Cleared so that the null check below sees only what the edit choice itself starts.
        shadowOf(comments.get()).clearNextStartedActivities();
        contextMenu("Reçu", 0);
        assertNull(shadowOf(comments.get()).getNextStartedActivityForResult());
        assertEquals(comments.get().getString(R.string.comment_activity_contextmenu_deletion_impossible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOneAsksFirst() {
        store("Garder", "true");
        store("Effacer", "false");
        open();
        contextMenu("Effacer", 1);
        // Cancelling deletes nothing.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, shown());

        contextMenu("Effacer", 1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // A confirmed deletion shows two more toasts before the list can be read.
        TestSupport.toasts(toasts += 2);
        assertEquals(1, shown());
        assertEquals("Garder", top());
    }

    @Test
    public void deleteAllAsksFirst() {
        store("Un", "true");
        store("Deux", "false");
        open();
        // 101 is the delete-all item of CommentActivity's options menu; the same two-toast rule
        // holds after confirming.
        shadowOf(comments.get()).clickMenuItem(101);
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, shown());

        shadowOf(comments.get()).clickMenuItem(101);
        confirm(AlertDialog.BUTTON_POSITIVE);
        TestSupport.toasts(toasts += 2);
        assertEquals(0, shown());
        assertEquals(0, stored("").getCount());
    }

    @Test
    public void spinnerCountLimitsTheList() {
        for (int i = 0; i < 7; i++)
            store("Commentaire " + i, "true");
        open();
        assertEquals(7, shown());
        Spinner spinner = comments.get().findViewById(R.id.max_display);
        // Position 1 of the spinner holds "5", so the list is cut to five rows.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", spinner.getSelectedItem());
        assertEquals(5, shown());
        // Commentaire 6 was stored last, with the latest date, so it stays on top after the cut.
        assertEquals("Commentaire 6", top());
    }
}
