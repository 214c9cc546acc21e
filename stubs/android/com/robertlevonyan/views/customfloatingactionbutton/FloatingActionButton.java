// Stand-in for com.robertlevonyan.view:CustomFloatingActionButton (not served by the registry),
// written from its callers in this app (layouts, findViewById, setOnClickListener): it hands
// everything on to material's FloatingActionButton.
package com.robertlevonyan.views.customfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Hands every argument to material's button; the library's own attributes are not read.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
