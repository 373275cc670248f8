package evnelia.com.evnelia.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Brand fonts: each method sets its typeface on every TextView under the view. The platform's
 * families stand in for the brands' own fonts.
 */
public class Util {

    public static void overrideFonts(Activity activity, View view) {
        setTypeface(view, Typeface.SANS_SERIF);
    }

    public static void overrideFontsBodoni(Activity activity, View view) {
        // Bold serif.
        setTypeface(view, Typeface.create(Typeface.SERIF, Typeface.BOLD));
    }

    public static void overrideFontsBaskerville(Activity activity, View view) {
        setTypeface(view, Typeface.SERIF);
    }

    /**
     * Recurses through every group. Buttons and EditTexts are TextViews, so they change too, and
     * other leaf views are left as they are.
     */
    private static void setTypeface(View view, Typeface typeface) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeface(group.getChildAt(i), typeface);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }
}
