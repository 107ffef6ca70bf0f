/*
 * Checks CommentActivity's synchronisation against a CommentService stub on a local port. setUp
 * seeds two unsent rows (publie "false") a second apart. Each test waits for a known number of
 * toasts before it reads the database or the stub's list, so the synchronisation has finished.
 * Failure is checked twice: once with the stub stopped, and once with a bare HttpServer that
 * answers only the root path.
 */
package com.zalteto.remotecomputer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalteto.HospitalMapGoogleSide.model.Comment;
import com.zalteto.HospitalMapGoogleSide.model.CommentController;
import com.zalteto.HospitalMapGoogleSide.model.DBAdapter_Comment;
import com.zalteto.stubs.CommentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.sql.Timestamp;
import java.util.HashSet;

/** Synchronisation with the web service's stand-in, on start and from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class SynchronisationTest {
    private CommentService service;
    private DBAdapter_Comment db;

    @Before
    public void setUp() throws Exception {
        service = new CommentService(0);
        // rootUrl is static and is replaced for each test.
        CommentController.rootUrl = service.rootUrl();
        db = new DBAdapter_Comment(RuntimeEnvironment.getApplication()).open();
        long now = System.currentTimeMillis();
        db.insertComment("Question", "Comment régler le son ?", new Timestamp(now - 2000).toString(), "Alice", "android", "false");
        // A row with an empty description is accepted.
        db.insertComment("Merci", "", new Timestamp(now - 1000).toString(), "Alice", "android", "false");
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        service.stop();
    }

    private HashSet<String> titles(Cursor cursor) {
        HashSet<String> titles = new HashSet<String>();
        while (cursor.moveToNext())
            titles.add(cursor.getString(1));
        cursor.close();
        return titles;
    }

    private String text(ActivityController<CommentActivity> comments, int id) {
        return comments.get().getString(id);
    }

    @Test
    public void unsentGoOutAndNewerComeBack() {
        Comment other = new Comment();
        other.setTitle("Bonjour");
        other.setPseudonyme("Bob");
        // A comment a day old, present only on the stub. It must reach the device on the first
        // synchronisation.
        other.setDate(System.currentTimeMillis() - 86400000L);
        service.comments().add(other);

        ActivityController<CommentActivity> comments = TestSupport.openComments();
        // Opening the list shows two toasts. One must report new comments received, and the latest
        // must report that nothing was received.
        TestSupport.toasts(2);
        assertTrue(ShadowToast.showedToast(text(comments, R.string.comment_activity_synchro_finished_new_update_received)));
        assertEquals(text(comments, R.string.comment_activity_synchro_finished_nothing_received), ShadowToast.getTextOfLatestToast());

        HashSet<String> sent = new HashSet<String>();
        for (Comment comment : service.comments())
            sent.add(comment.getTitle());
        // The stub now holds its own comment plus the two that were sent.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("Bonjour", "Question", "Merci")), sent);
        // No unsent rows remain, and all three titles are stored as received.
        assertEquals(0, db.getCommentsList("false", 0).getCount());
        assertEquals(sent, titles(db.getCommentsList("true", 0)));
        assertEquals(3, comments.get().commentView.getAdapter().getCount());

        // 100 is the manual synchronisation item. It adds two toasts, and the stub still holds 3
        // comments, so nothing is sent twice.
        shadowOf(comments.get()).clickMenuItem(100);
        TestSupport.toasts(4);
        assertEquals(text(comments, R.string.comment_activity_synchro_finished_nothing_received), ShadowToast.getTextOfLatestToast());
        assertEquals(3, service.comments().size());
    }

    @Test
    public void noServiceReportsFailureAndKeepsUnsent() throws Exception {
        service.stop();
        ActivityController<CommentActivity> comments = TestSupport.openComments();
        // With no service, the single toast is the failure message.
        TestSupport.toasts(1);
        assertEquals(text(comments, R.string.comment_activity_synchro_failled), ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getCommentsList("false", 0).getCount());
    }

    @Test
    public void periodicSynchronisationEndsWithTheList() throws Exception {
        service.stop();
        int period = CommentActivity.TIME_TO_WAIT_SYNCHRONIZE;
        // The period is a static field, shortened here so that repeats happen within the test. It
        // is restored in finally so other tests keep the usual value.
        CommentActivity.TIME_TO_WAIT_SYNCHRONIZE = 200;
        try {
            ActivityController<CommentActivity> comments = TestSupport.openComments();
            // With the stub stopped and a 200 period, three toasts show up while the list is open.
            TestSupport.toasts(3);
            comments.pause().stop().destroy();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // The count is taken after a first wait, so any run already under way has finished. A
            // further second with no new toast shows that the periodic task ended with the
            // activity.
            int shown = ShadowToast.shownToastCount();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, ShadowToast.shownToastCount());
        } finally {
            CommentActivity.TIME_TO_WAIT_SYNCHRONIZE = period;
        }
    }

    @Test
    public void serviceWithoutCommentsReportsFailureAndKeepsUnsent() throws Exception {
        HttpServer online = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        online.createContext("/", exchange -> {
            // 200 for the root path and 500 for any other path, always with no body (length -1).
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 500, -1);
            exchange.close();
        });
        online.start();
        CommentController.rootUrl = "http://127.0.0.1:" + online.getAddress().getPort() + "/";
        try {
            ActivityController<CommentActivity> comments = TestSupport.openComments();
            // Three toasts are awaited; one of them must be the failure message.
            TestSupport.toasts(3);
            assertTrue(ShadowToast.showedToast(text(comments, R.string.comment_activity_synchro_failled)));
            assertEquals(2, db.getCommentsList("false", 0).getCount());
        } finally {
            online.stop(0);
        }
    }
}
