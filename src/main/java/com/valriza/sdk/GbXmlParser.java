/*
 * Turns a string map into the billing notification XML that GbSdk sends. The document has a single
 * request root with ten child elements in a fixed order, each named by a TAG constant and filled
 * from the map entry with the same key. Writing and serializing the file are left to
 * CocosXmlParser.
 */
package com.valriza.sdk;

import android.content.Context;

import com.valriza.CocosXmlParser;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

class GbXmlParser extends CocosXmlParser {
    /**
     * Name of the file the base parser writes; GbSdk deletes it after reading the body.
     */
    static final String FILENAME = "gb_info.xml";
    static final String TAG_REQUEST = "request";
    static final String TAG_MSG_TYPE = "msgType";
    static final String TAG_VERSION_ID = "versionId";
    static final String TAG_HRET = "hRet";
    static final String TAG_STATUS = "status";
    static final String TAG_USER_ID = "userId";
    static final String TAG_CP_ID = "cpId";
    static final String TAG_CP_SERVICE_ID = "cpServiceId";
    static final String TAG_CONSUME_CODE = "consumeCode";
    static final String TAG_CHANNEL_ID = "channelId";
    static final String TAG_CP_PARAM = "cpparam";

    GbXmlParser(Context context, String filename) {
        super(context, filename);
    }

    /**
     * A key absent from the map passes null to addElement, and keys not listed here are ignored.
     */
    @Override
    protected void buildXml(Document doc, Map<String, String> map) {
        Element request = doc.addElement(TAG_REQUEST);
        addElement(request, TAG_MSG_TYPE, map.get(TAG_MSG_TYPE));
        addElement(request, TAG_VERSION_ID, map.get(TAG_VERSION_ID));
        addElement(request, TAG_HRET, map.get(TAG_HRET));
        addElement(request, TAG_STATUS, map.get(TAG_STATUS));
        addElement(request, TAG_USER_ID, map.get(TAG_USER_ID));
        addElement(request, TAG_CP_ID, map.get(TAG_CP_ID));
        addElement(request, TAG_CP_SERVICE_ID, map.get(TAG_CP_SERVICE_ID));
        addElement(request, TAG_CONSUME_CODE, map.get(TAG_CONSUME_CODE));
        addElement(request, TAG_CHANNEL_ID, map.get(TAG_CHANNEL_ID));
        addElement(request, TAG_CP_PARAM, map.get(TAG_CP_PARAM));

    }

}
