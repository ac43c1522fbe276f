/*
 * Builds the SMS payment confirmation screen entirely in code. A white vertical column holds a
 * centred title above a margined content panel. The panel holds a divider line, three label/value
 * rows and a pay button. The three value views and the button get the fixed ids 0 to 3 so a caller
 * can find them with findViewById and fill them in, while the labels carry fixed text. Sizes go
 * through pixelChange and views are created with mContext, both inherited from PaymentLayout.
 */
package com.valriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.gui.PaymentLayout;

class UniPaySmsLayout extends PaymentLayout {
	
	UniPaySmsLayout(Context context) {
		super(context);
	}

	/**
	 * Builds and returns a new view tree on every call and caches nothing, so the ids 0 to 3 are
	 * unique only inside the tree it returns.
	 */
	public View createView() {
		LinearLayout linearLayoutMain = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParamsMain = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		linearLayoutMain.setLayoutParams(layoutParamsMain);
		linearLayoutMain.setBackgroundColor(Color.WHITE);
		linearLayoutMain.setOrientation(LinearLayout.VERTICAL);

		TextView textViewTitle = new TextView(mContext);
		LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// The title and the content panel both use FILL_PARENT height with weight 1, so they split
		// the column's height equally. For a column of height H the leftover space is H - 2H = -H,
		// and each child gets H - H/2 = H/2.
		layoutParamsTitle.weight = 1;
		textViewTitle.setLayoutParams(layoutParamsTitle);
		textViewTitle.setTextColor(Color.parseColor("#131413"));
		textViewTitle.setText("话费支付中心");	
		textViewTitle.setTextSize(24);
		textViewTitle.setGravity(Gravity.CENTER);
		linearLayoutMain.addView(textViewTitle);	
		
		LinearLayout linearLayoutContent = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		linearLayoutContent.setOrientation(LinearLayout.VERTICAL);
		// Each side gets a 10-unit margin, converted by pixelChange, so the rows and button stand
		// clear of the screen edges.
		layoutParamsContent.setMargins(pixelChange(10), pixelChange(10), pixelChange(10), pixelChange(10));
		layoutParamsContent.weight = 1;
		linearLayoutContent.setLayoutParams(layoutParamsContent);
		linearLayoutMain.addView(linearLayoutContent);
		
		View viewLine = new View(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, pixelChange(1));
		viewLine.setLayoutParams(layoutParams);
		viewLine.setBackgroundColor(Color.parseColor("#454545"));
		linearLayoutContent.addView(viewLine);		
        
		LinearLayout linearLayoutContentName = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParamsContentName = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		linearLayoutContentName.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutContentName.setLayoutParams(layoutParamsContentName);
		linearLayoutContent.addView(linearLayoutContentName);
		
		TextView textViewContentNameLabel = new TextView(mContext);
		// Width 0 with weight 1 on both the label and the value splits each row 50/50 whatever the
		// text length. Right-aligned labels therefore meet their values at the horizontal centre.
		LinearLayout.LayoutParams layoutParamsContentNameLab = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		layoutParamsContentNameLab.weight = 1;
		textViewContentNameLabel.setLayoutParams(layoutParamsContentNameLab);
		textViewContentNameLabel.setGravity(Gravity.RIGHT);
		textViewContentNameLabel.setTextColor(Color.parseColor("#131413"));
		textViewContentNameLabel.setText("内容名称: ");		
		textViewContentNameLabel.setTextSize(16);
		linearLayoutContentName.addView(textViewContentNameLabel);
		
		TextView textViewContentName = new TextView(mContext);
		LinearLayout.LayoutParams layoutParamsContentName1 = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		layoutParamsContentName1.weight = 1;
		textViewContentName.setLayoutParams(layoutParamsContentName1);
		// Ids 0, 1, 2 and 3 are the lookup keys used by UniPaySmsPaymentDialog.findView, which
		// casts them to TextView, TextView, TextView and Button. Changing an id or a view type
		// here breaks that lookup.
		textViewContentName.setId(0);
		textViewContentName.setTextColor(Color.parseColor("#131413"));
		textViewContentName.setTextSize(16);
		linearLayoutContentName.addView(textViewContentName);		
		
		LinearLayout linearLayoutBussinessName = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParamsBussinessName = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		linearLayoutBussinessName.setLayoutParams(layoutParamsBussinessName);
		linearLayoutBussinessName.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutContent.addView(linearLayoutBussinessName);
		
		TextView textViewBussinessNameLabel = new TextView(mContext);
		LinearLayout.LayoutParams layoutParamsBussinessNameLab = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		layoutParamsBussinessNameLab.weight = 1;
		textViewBussinessNameLabel.setLayoutParams(layoutParamsBussinessNameLab);
		textViewBussinessNameLabel.setGravity(Gravity.RIGHT);
		textViewBussinessNameLabel.setTextColor(Color.parseColor("#131413"));
		textViewBussinessNameLabel.setText("业务名称: ");		
		textViewBussinessNameLabel.setTextSize(16);
		linearLayoutBussinessName.addView(textViewBussinessNameLabel);
		
		TextView textViewBussinessName = new TextView(mContext);
		LinearLayout.LayoutParams layoutParamsBussinessName1 = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		layoutParamsBussinessName1.weight = 1;
		textViewBussinessName.setLayoutParams(layoutParamsBussinessName1);
		// Id 1 holds the business (item) name row value.
		textViewBussinessName.setId(1);
		textViewBussinessName.setTextColor(Color.parseColor("#131413"));
		textViewBussinessName.setTextSize(16);
		linearLayoutBussinessName.addView(textViewBussinessName);
		
		LinearLayout linearLayoutExpenses = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParamsExpenses = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		linearLayoutExpenses.setLayoutParams(layoutParamsExpenses);
		linearLayoutExpenses.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutContent.addView(linearLayoutExpenses);
		
		TextView textViewExpensesLabel = new TextView(mContext);
		LinearLayout.LayoutParams layoutParamsExpensesLabel = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		layoutParamsExpensesLabel.weight = 1;
		textViewExpensesLabel.setLayoutParams(layoutParamsExpensesLabel);
		textViewExpensesLabel.setGravity(Gravity.RIGHT);
		textViewExpensesLabel.setTextColor(Color.parseColor("#131413"));
		textViewExpensesLabel.setText("资费: ");		
		textViewExpensesLabel.setTextSize(16);
		linearLayoutExpenses.addView(textViewExpensesLabel);
		
		TextView textViewExpenses = new TextView(mContext);
		LinearLayout.LayoutParams layoutParamsExpenses1 = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		layoutParamsExpenses1.weight = 1;
		textViewExpenses.setLayoutParams(layoutParamsExpenses1);
		// Id 2 holds the fee value; the dialog appends a unit suffix to the price it writes here.
		textViewExpenses.setId(2);
		textViewExpenses.setTextColor(Color.parseColor("#131413"));
		textViewExpenses.setTextSize(16);
		linearLayoutExpenses.addView(textViewExpenses);		
	
		/* Add to affirm payment button */
		Button affirmPayment = new Button(mContext);
		// The button gets no click handler here; the dialog attaches it after finding the button
		// by id 3.
		affirmPayment.setId(3);
		LinearLayout.LayoutParams affirmPaymentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		affirmPaymentParams.gravity = Gravity.CENTER;
		affirmPayment.setLayoutParams(affirmPaymentParams);
		affirmPayment.setTextColor(Color.WHITE);
		affirmPayment.setTextSize(18);
		affirmPayment.setText("确认支付");
        // The button is added last, so it appears below the three rows inside the content panel.
        linearLayoutContent.addView(affirmPayment);		
		return linearLayoutMain;
	}
}
