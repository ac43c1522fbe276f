/*
 * Builds the content panel of the payment dialog: a vertical, centered LinearLayout 80dp tall with
 * 13dp side margins, holding one text view that MPayDialog finds by id 0 and fills with the
 * purchase prompt.
 */
package com.valriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.gui.TinyPaymentLayout;

public class MdoLayout extends TinyPaymentLayout {
	
	MdoLayout(Context context) {
		super(context);
	}

	@Override
	public View getContentPanel() {
		LinearLayout contents = new LinearLayout(mContext);
		LinearLayout.LayoutParams contentsLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, dp2px(80.0F));
		contentsLp.gravity = Gravity.CENTER;
		contentsLp.setMargins(dp2px(13.0F), 0, dp2px(13.0F), 0);
		contents.setLayoutParams(contentsLp);
		contents.setOrientation(LinearLayout.VERTICAL);
		contents.setGravity(Gravity.CENTER);

		TextView contentNameLabel = new TextView(mContext);
		// MPayDialog.findView looks this view up by id 0, so changing the id here requires the
		// same change there.
		contentNameLabel.setId(0);
		LinearLayout.LayoutParams contentNameLabelLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		contentNameLabel.setLayoutParams(contentNameLabelLp);
		contentNameLabel.setGravity(Gravity.CENTER_VERTICAL);
		contentNameLabel.setTextColor(Color.parseColor("#131413"));
		// The size is in scaled pixels, the unit TextView uses by default.
		contentNameLabel.setTextSize(16.0F);
		contents.addView(contentNameLabel);
		return contents;

	}
}
