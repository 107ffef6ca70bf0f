/*
 * Manual start-up harness. It starts a comment-service stub, points CommentController.rootUrl at
 * it and builds the home activity. It then prints the visible view tree to standard output, one
 * line per view with its class, resource id name and text, indented two spaces per level.
 */
package com.zalteto.remotecomputer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.HospitalMapGoogleSide.model.CommentController;
import com.zalteto.stubs.CommentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the comment service's stand-in on this machine, then
 * TransmissionActivity, and prints what the screen shows. Run on request (README), not with the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        CommentService service = new CommentService(0);
        CommentController.rootUrl = service.rootUrl();
        TransmissionActivity activity = Robolectric.buildActivity(TransmissionActivity.class).setup().get();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "):");
        print(activity.getWindow().getDecorView(), "");
        // The stub is stopped only after the whole tree has been printed.
        service.stop();
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children, so the output matches what is
        // on screen.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id print nothing here; the others print the resource entry name, not
        // the number.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
