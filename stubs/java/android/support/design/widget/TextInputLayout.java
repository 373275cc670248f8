/*
 * Stand-in for the design library's TextInputLayout, which is served neither on Maven Central nor
 * by Debian: a LinearLayout around one EditText, its first child, that shows the error on it.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setErrorEnabled(boolean enabled) {
        // Enabling does nothing here, unlike the design library.
        if (!enabled) {
            setError(null);
        }
    }

    public void setError(CharSequence error) {
        ((EditText) getChildAt(0)).setError(error);
    }
}
