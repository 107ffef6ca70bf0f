package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the one support-library member that ShowcaseView 5.4.3 calls (the support library
 * is not served). It hands on to the framework's own Resources.getDrawable.
 */
public final class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
