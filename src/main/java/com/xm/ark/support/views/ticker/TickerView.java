/*
 * Adds to TextView a two-argument setText that forwards to the plain one, so callers can pass the
 * animate flag without changing what is drawn. Only the XML constructor exists, so the view is
 * inflated from layouts.
 */
package com.xm.ark.support.views.ticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for a changing number.
 */
public class TickerView extends TextView {

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param animate whether the change is rolled in; it is shown at once here
     */
    public void setText(String text, boolean animate) {
        setText(text);
    }
}
