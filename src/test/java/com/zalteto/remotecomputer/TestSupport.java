package com.zalteto.remotecomputer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the tests share: the app's start, and waiting for what its threads post. */
final class TestSupport {
    /** Starts the app and opens the comments from its options menu. */
    static ActivityController<CommentActivity> openComments() {
        TransmissionActivity home = Robolectric.buildActivity(TransmissionActivity.class).setup().get();
        shadowOf(home).clickMenuItem(1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CommentActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits until count toasts were shown, so that no synchronisation is left running. */
    static void toasts(int count) {
        until(() -> ShadowToast.shownToastCount() >= count);
    }

    /** The item view inside view whose title is title, or null. */
    static View item(View view, String title) {
        if (view.getId() == R.id.titreComment && ((TextView) view).getText().toString().equals(title))
            return (View) view.getParent();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }
}
