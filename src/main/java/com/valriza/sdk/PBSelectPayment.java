/*
 * Builds and shows a modal payment-method picker dialog, entirely in code, with a close button, a
 * title and three payment buttons whose images are loaded from the app's assets. Clicks on the
 * three payment buttons go to the listener supplied by the caller. Closing the dialog reports a
 * PaymentResult to the given PBSdk: code 1 when the close button is tapped, and code 2 when the
 * back key is pressed. Sizes are given in dp and converted to pixels with the current display
 * density.
 */
package com.valriza.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.payment.PaymentResult;

import java.io.IOException;
import java.io.InputStream;

public class PBSelectPayment extends Dialog {

    private final Context _context;
    /**
     * One listener object receives clicks from all three payment buttons.
     */
    private final View.OnClickListener _clickListener;
    /**
     * Receives the PaymentResult when the user leaves through the close button or the back key.
     */
    private final PBSdk _sdk;

    public PBSelectPayment(Context context, View.OnClickListener clickListener,
            PBSdk sdk) {
        super(context);
        this._context = context;
        this._clickListener = clickListener;
        this._sdk = sdk;
        // Must run before any content view is set, which here only happens later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps are ignored, so the dialog can only be left through the close button or the
        // back key, and both report a result.
        setCanceledOnTouchOutside(false);

        setOnKeyListener(this.keylistener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initView());
    }

    private View initView() {

        RelativeLayout rl = new RelativeLayout(this._context);
        Button close = new Button(this._context);
        close.setId(100);
        close.setBackgroundDrawable(getDrawable("cc_img_close.png"));
        close.setOnTouchListener(buttonListener);
        LayoutParams closeParams = new RelativeLayout.LayoutParams(
                dip2px(18.0f), dip2px(18.0f));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Rules 1 and TRUE (-1) both count as set, because RelativeLayout only tests for non-zero.
        closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        closeParams
                .setMargins(0, dip2px(10.0f), dip2px(10.0f), 0);
        rl.addView(close, closeParams);

        // Holds the payment method buttons, placed below the close button
        RelativeLayout rl_in = new RelativeLayout(this._context);
        LayoutParams rp_in = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rp_in.setMargins(dip2px(20.0f), dip2px(25.0f),
                dip2px(20.0f), dip2px(20.0f));
        rp_in.addRule(RelativeLayout.BELOW, 100);
        rl.addView(rl_in, rp_in);

        Button btn1 = new Button(this._context);
        // Ids 1 to 3 are the only thing that tells the payment buttons apart, because all three
        // report to the same shared click listener.
        btn1.setId(1);
        btn1.setText("\u05a7\u652f\u4ed8\u5b9d");
        btn1.setTextSize(dip2px(6.0f));
        Drawable btn1Icon = getDrawable("cc_pay_ali4.png");
        // setCompoundDrawables draws with the drawable's current bounds, so they must be set
        // first. Here the icon's minimum size is widened by 40 dp and 20 dp.
        btn1Icon.setBounds(0, 0,
                btn1Icon.getMinimumWidth() + dip2px(40.0f),
                btn1Icon.getMinimumHeight() + dip2px(20.0f));
        btn1.setCompoundDrawables(null, btn1Icon, null, null);
        btn1.setOnClickListener(this._clickListener);
        LayoutParams btn1Params = new RelativeLayout.LayoutParams(
                dip2px(125.0f), dip2px(90.0f));
        // Top-left corner of rl_in.
        btn1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        btn1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        rl_in.addView(btn1, btn1Params);

        Button btn2 = new Button(this._context);
        btn2.setId(2);
        btn2.setText("银联");
        btn2.setTextSize(dip2px(6.0f));
        Drawable btn2Icon = getDrawable("cc_pay_union4.png");
        btn2Icon.setBounds(0, 0,
                btn2Icon.getMinimumWidth() + dip2px(35.0f),
                btn2Icon.getMinimumHeight() + dip2px(20.0f));
        btn2.setCompoundDrawables(null, btn2Icon, null, null);
        btn2.setOnClickListener(this._clickListener);
        LayoutParams btn2Params = new RelativeLayout.LayoutParams(
                dip2px(125.0f), dip2px(90.0f));
        // Top-right corner of rl_in, beside btn1.
        btn2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        btn2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        rl_in.addView(btn2, btn2Params);

        Button btn3 = new Button(this._context);
        btn3.setId(3);
        btn3.setText("话费卡");
        btn3.setTextSize(dip2px(6.0f));
        Drawable btn3Icon = getDrawable("cc_pay_sms4.png");
        btn3Icon.setBounds(0, 0,
                btn3Icon.getMinimumWidth() + dip2px(40.0f),
                btn3Icon.getMinimumHeight() + dip2px(20.0f));
        btn3.setCompoundDrawables(null, btn3Icon, null, null);
        btn3.setOnClickListener(this._clickListener);
        LayoutParams btn3Params = new RelativeLayout.LayoutParams(
                dip2px(125.0f), dip2px(90.0f));
        btn3Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        // Bottom-left corner, which leaves the bottom-right corner of the grid empty.
        btn3Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        rl_in.addView(btn3, btn3Params);

        TextView text = new TextView(this._context);
        text.setText("请选择支付方式");
        text.setTextColor(Color.BLUE);
        text.setTextSize(dip2px(9.0f));
        TextPaint tpaint = text.getPaint();
        tpaint.setFakeBoldText(true);
        LayoutParams lp_text = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp_text.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        // Sits at the top of the outer layout, in the same band as the close button, rather than
        // inside rl_in.
        lp_text.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        lp_text.setMargins(0, dip2px(8.0f), 0, 0);
        rl.addView(text, lp_text);

        return rl;
    }

    private final View.OnTouchListener buttonListener = new View.OnTouchListener() {

        public boolean onTouch(View view, MotionEvent event) {
            // A press swaps in the pressed image. The release restores the normal image, reports
            // the result and closes the dialog.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (view.getId()) {
                case 100:
                    view.setBackgroundDrawable(getDrawable("cc_img_close.png"));
                    // The result is set before dismiss(), so the SDK already has it when the
                    // dialog goes away.
                    _sdk.setResult(new PaymentResult(_sdk.sdkType, 1));
                    dismiss();
                    break;
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundDrawable(getDrawable("cc_img_close_pressed.png"));
            }
            // Returning false lets the Button's own touch handling run. Because the button then
            // keeps receiving the gesture, the ACTION_UP branch above is reached.
            return false;
        }
    };

    private final OnKeyListener keylistener = new OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the key-down event is matched, so one back press reports once rather than
                // twice.
                _sdk.setResult(new PaymentResult(_sdk.sdkType, 2));
            }
            // Returning false leaves the back key to the dialog's default handling, which is what
            // closes it.
            return false;
        }
    };

    private InputStream getAsset(String name) {
        InputStream is = null;
        AssetManager assetManager = _context.getResources().getAssets();
        try {
            is = assetManager.open(name);
        } catch (IOException e) {
            LogTag.error("error: " + e);
        }
        // Null when the asset could not be opened; the cause has only been logged.
        return is;
    }

    /**
     * Builds a BitmapDrawable straight from the asset stream, then closes the stream.
     */
    private BitmapDrawable getDrawable(String name) {
        InputStream is = getAsset(name);
        BitmapDrawable bit = new BitmapDrawable(is);
        try {
            // Guards against the null stream that getAsset returns on failure.
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }
        return bit;
    }

    public int dip2px(float dpValue) {
        final float scale = this._context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel, for example 18 dp at density 1.5
        // gives 27.5, which truncates to 27.
        return (int) (dpValue * scale + 0.5f);
    }

    public int px2dip(float pxValue) {
        final float scale = this._context.getResources().getDisplayMetrics().density;
        // The inverse of dip2px with the same rounding, for example 90 px at density 1.5 gives
        // 60.5, which truncates to 60 dp.
        return (int) (pxValue / scale + 0.5f);
    }
}
