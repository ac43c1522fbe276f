/*
 * Builds, from top to bottom, a centred title, the panel returned by the subclass's
 * getContentPanel, and a row of two equal-width buttons with ids 3 and 4 that the owner looks up
 * by id. The constructor itself calls getContentPanel, so the subclass's version runs inside this
 * constructor. By then it may already use mContext and dp2px.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The small pay screen: a title, the content panel that the subclass gives, and the OK (id 3)
 * and Cancel (id 4) buttons.
 */
public abstract class TinyPaymentLayout extends LinearLayout {
    protected Context mContext;

    public TinyPaymentLayout(Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);

        TextView title = new TextView(mContext);
        title.setText("支付确认");
        title.setTextColor(Color.parseColor("#131413"));
        title.setTextSize(20.0F);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp2px(10.0F), 0, dp2px(10.0F));
        addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(getContentPanel());

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(dp2px(13.0F), dp2px(10.0F), dp2px(13.0F), dp2px(10.0F));
        // Width 0 with weight 1 on both buttons splits the row evenly between them.
        buttons.addView(button(3, "确认支付"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(button(4, "取消"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        addView(buttons);
    }

    private Button button(int id, String text) {
        Button button = new Button(mContext);
        button.setId(id);
        button.setText(text);
        button.setTextSize(18.0F);
        return button;
    }

    public abstract View getContentPanel();

    public int dp2px(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 13 dp at density 1.5 is 19.5,
        // which gives 20 px.
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
