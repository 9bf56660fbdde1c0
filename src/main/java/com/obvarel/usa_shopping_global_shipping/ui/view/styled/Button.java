/*
 * Base for themed buttons. Each constructor calls the subclass's setTheme() right after the
 * platform constructor. Subclass field initializers run only after that call, so setTheme must not
 * rely on them.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.styled;

import android.content.Context;
import android.util.AttributeSet;

public abstract class Button extends android.widget.Button {
    private static final String TAG = Button.class.getSimpleName();

    public Button(Context context){
        super(context);
        setTheme();
    }

    public Button(Context context, AttributeSet attrs){
        super(context, attrs);
        setTheme();
    }

    public Button(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setTheme();
    }

    public abstract void setTheme();
}
