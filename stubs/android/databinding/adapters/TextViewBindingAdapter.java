/*
 * Compares plain strings, so span-only changes are skipped; the library applies them.
 */
package android.databinding.adapters;

import android.widget.TextView;

/**
 * Stand-in for the data-binding runtime (com.android.databinding:adapters is not served): the
 * "android:text" setter, which leaves the view alone when the text is unchanged.
 */
public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0)
                || (text != null && text.toString().equals(oldText.toString()))) {
            return;
        }
        view.setText(text);
    }
}
