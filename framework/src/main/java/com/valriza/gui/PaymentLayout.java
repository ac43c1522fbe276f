package com.valriza.gui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** A payment screen built in code: the subclass lays it out in createView. */
public abstract class PaymentLayout extends LinearLayout {
    protected Context mContext;

    public PaymentLayout(Context context) {
        super(context);
        mContext = context;
        // createView runs from this constructor, before the subclass's own fields are set, so it
        // may rely only on mContext.
        addView(createView());
    }

    public abstract View createView();

    /** Converts a length in dp to whole pixels for this device. */
    public int pixelChange(int dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 5.
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
