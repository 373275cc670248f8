/*
 * Stand-in for the appcompat-v7 library's AlertDialog, which is served neither on Maven Central
 * nor by Debian: only the members that the app calls, built on the framework's AlertDialog so
 * that it shows as one.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /**
         * Gives the same dialog each call; appcompat's builds a new one.
         */
        public AlertDialog create() {
            return dialog;
        }
    }
}
