/*
 * A TextView that always reports itself focused and never passes focus or window-focus losses to
 * the superclass, so TextView behaviour tied to focus, such as a marquee, keeps running without
 * the view holding real input focus.
 */
package com.mivorio.dev130378.app146691;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }   

    public ScrollingTextView(Context context){
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused){
        if (focused) {
        	super.onWindowFocusChanged(focused);
        }
    }

    /**
     * True even while another view holds input focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
