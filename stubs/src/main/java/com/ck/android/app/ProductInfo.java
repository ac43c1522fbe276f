// Stand-in for the CK Alipay SDK (init and Alipay payment), which cannot be had here: prints each call and answers as described.
package com.ck.android.app;

import java.util.HashMap;

public class ProductInfo {
    private final HashMap<String, String> params;
    private final String desc;
    private final String price;
    private final String name;

    public ProductInfo(HashMap<String, String> params) {
        this.params = params;
        this.desc = null;
        this.price = null;
        this.name = null;
    }

    public ProductInfo(String desc, String price, String name) {
        this.params = null;
        this.desc = desc;
        this.price = price;
        this.name = name;
    }

    String orderId() {
        return params == null ? null : params.get("app_order_id");
    }

    @Override
    public String toString() {
        if (params != null) {
            return "ProductInfo" + params;
        }
        return "ProductInfo{desc=" + desc + ", price=" + price + ", name=" + name + "}";
    }
}
