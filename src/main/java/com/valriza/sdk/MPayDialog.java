/*
 * Confirmation dialog for an SMS payment. newInstance stores the SDK and the dialog in static
 * fields and builds the prompt from the item name and price. onCreate builds an MdoLayout and puts
 * that prompt in its text view; OK calls the SDK's executeSendSms, and Cancel opens a
 * ConfirmDialog for this dialog. Because the prompt and both references are static, each
 * newInstance call replaces what any earlier dialog uses.
 */
package com.valriza.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valriza.gui.ConfirmDialog;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class MPayDialog extends Dialog {

	private final Context mContext;
	private static MdoSdk _sdk;
	private static MPayDialog _dialog;

	/**
	 * 使用各项数据来new这个dialog
	 */
	public static MPayDialog newInstance(MdoSdk sdk, Map<String, String> args) {
		_sdk = sdk;
		MPayDialog dialog = new MPayDialog(_sdk.context);
		_dialog = dialog;
		if (args != null) {
			item_name = args.get("itemName");
			item_price = args.get("itemPrice");
			// Example: itemPrice "600" becomes 6.0, is formatted as a yuan amount such as ￥6.00,
			// and the substring leaves "6.00". A null or non-numeric price throws here.
			NumberFormat currencyFormat = NumberFormat
					.getCurrencyInstance(Locale.CHINA);
			// price is given in fen; drop the leading currency symbol
			String moneyValue = currencyFormat
					.format(Double.valueOf(item_price) / 100).substring(1);
			contentBody = "购买" + item_name + "。信息费" + moneyValue + "元，需要发送1条短信，"
					+ moneyValue + "元/条（不含通信费），是否支付？";
		}
		return dialog;
	}

	private MPayDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside taps do not close the dialog, so only its buttons act on it.
		setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MdoLayout root = new MdoLayout(mContext);
		findView(root);
		setContentView(root);
	}

	private void findView(View contents) {
		// Views with ids 0, 3 and 4 must exist in the layout, because the casts and listener calls
		// are made without a null check.
		mTextContentName = (TextView) contents.findViewById(0);
		mOk = (Button) contents.findViewById(3);
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_sdk != null) {
					_sdk.executeSendSms();
				}
			}
		});
		mCancel = (Button) contents.findViewById(4);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.newInstance(_dialog, _sdk).show();
			}
		});
	
		// If newInstance got null args, the text shown is whatever an earlier call left in the
		// static field.
		mTextContentName.setText(contentBody);
	}

	private TextView mTextContentName;
	private Button mOk;
	private Button mCancel;
	private static String contentBody;
	private static String item_name;
	private static String item_price;
}
