/*
 * Forwards every key event that arrives before the input method handles it to the hosting
 * MainActivity, then continues with WebView's default handling. The view's context must be a
 * MainActivity, or the cast throws ClassCastException.
 */
package net.sylavel.klpga;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keycode, KeyEvent event) {

        ((MainActivity)getContext()).onKeyPreIme(keycode, event);

        return super.onKeyPreIme(keycode, event);
    }
}
