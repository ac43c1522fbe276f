/*
 * Cocos plugin for SMS billing. initialize marks the plugin ready, and execute handles only
 * "do_payment". For that action it gathers config values, the pay code and item info into a map
 * and shows an UniPaySmsPaymentDialog, which reports back through setResult.
 */
package com.valriza.sdk;

import android.text.TextUtils;

import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;

import java.util.HashMap;
import java.util.Map;

public class UniSmsSdk extends CocosPlugin {
    public static final String UNIPAYSMS_SDK_CONFIG			  	= "UniPaySmsConfig";
    public static final String UNIPAYSMS_SDK_CONTENT_NAME      	= "ContentName";
    public static final String UNIPAYSMS_SDK_CHANNEL      		= "Channel"; 
    public static final String UNIPAYSMS_SDK_CPID             	= "CpId";
    public static final String UNIPAYSMS_PAY_CODE           			= "payCode";
  
	@Override
	public void initialize(CocosInterface ccInc) {
		super.initialize(ccInc);
		initSdk();
	}
	
	private void initSdk() {		
		// Sets the inherited isDone flag at once; this plugin has no other setup step.
		isDone = true;
	}
	
	private String getUniPaySmsChannel() {
		return getSdkConfigParam(UNIPAYSMS_SDK_CONFIG, UNIPAYSMS_SDK_CHANNEL);
	}
	
	private String getUniPaySmsContentName() {
		return getSdkConfigParam(UNIPAYSMS_SDK_CONFIG, UNIPAYSMS_SDK_CONTENT_NAME);
	}
	
	private String getUniPaySmsCpId() {
		return getSdkConfigParam(UNIPAYSMS_SDK_CONFIG, UNIPAYSMS_SDK_CPID);
	} 
	
	@Override
	public boolean execute(String action, CocosArgs args, Object callback) throws Exception {
		// A null args returns false before the action is checked; args is not otherwise read.
		if (args == null) {
			return false;
		}

		if (action.equals("do_payment")) {
			Map<String, String> param = new HashMap<String, String>();
			param.put(UNIPAYSMS_SDK_CONTENT_NAME, getUniPaySmsContentName());
			param.put(UNIPAYSMS_SDK_CHANNEL, getUniPaySmsChannel());
			param.put(UNIPAYSMS_SDK_CPID, getUniPaySmsCpId());
			// A null or empty pay code becomes "", so the map never holds null under this key.
			String payCode = TextUtils.isEmpty(getSdkParam(UNIPAYSMS_PAY_CODE)) ? "" : getSdkParam(UNIPAYSMS_PAY_CODE);
			param.put(UNIPAYSMS_PAY_CODE, payCode);
			// The keys itemName, itemPrice and itemNumber must match the ones
			// UniPaySmsPaymentDialog.newInstance reads.
			Map<String, String> maps = getSdkItemInfo();
			param.put("itemName", maps.get("itemName"));
			param.put("itemPrice", maps.get("itemPrice"));
			param.put("itemNumber", maps.get("itemNumber"));
			// Passing this lets the dialog call setResult. show returns at once, and the result
			// arrives later through the dialog.
			UniPaySmsPaymentDialog dialog = UniPaySmsPaymentDialog.newInstance(context, param, this);
			dialog.show();
			return true;
		} else {
			return false;	
		}
		
	}
	
    public Class getClazz() {
      return this.getClass();
    }

}
