/*
 * Holds one fee file parsed into name/value params and a list of priced items. parse walks the XML
 * with a pull parser and collects every param and feeitem start tag at any depth. Other tags, text
 * and end tags are skipped. getParam and getFeeItem then answer lookups against the collected
 * data.
 */
package com.brilavan.pay.manager;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pay agent's fee file (assets/feedata_*.xml):
 * {@code <feedata><param name="AppId" value="..."/><feeitem id="1" price="600" code="..." desc="..."/></feedata>}
 */
public class FeeInfo {
    /**
     * Param names map to values, and a name missing from the file gives null from getParam.
     */
    private final Map<String, String> mParams = new HashMap<>();
    private final List<FeeItem> mItems = new ArrayList<>();

    /** One priced item: id, price in fen, pay code and description. */
    public static class FeeItem {
        private final int id;
        private final int price;
        private final String code;
        private final String desc;

        FeeItem(int id, int price, String code, String desc) {
            this.id = id;
            this.price = price;
            this.code = code;
            this.desc = desc;
        }

        public int getID() {
            return id;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    static FeeInfo parse(InputStream in) throws Exception {
        FeeInfo info = new FeeInfo();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        // The loop advances with next until END_DOCUMENT, so nesting depth does not matter and
        // elements after the first feedata are read too.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("param".equals(parser.getName())) {
                // A param without a name attribute is stored under a null key, and a repeated name
                // keeps its last value.
                info.mParams.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
            } else if ("feeitem".equals(parser.getName())) {
                // id and price must be decimal integers. A missing or non-numeric value throws
                // NumberFormatException out of parse, so the whole file is rejected and
                // initFeeInfo returns false.
                info.mItems.add(new FeeItem(Integer.parseInt(parser.getAttributeValue(null, "id")),
                        Integer.parseInt(parser.getAttributeValue(null, "price")),
                        parser.getAttributeValue(null, "code"), parser.getAttributeValue(null, "desc")));
            }
        }
        return info;
    }

    public String getParam(String key) {
        return mParams.get(key);
    }

    /** The item with this id and price, or null. */
    public FeeItem getFeeItem(int payId, int payPrice) {
        // Both id and price must match, so a request for item 1 at 500 misses an item 1 priced
        // 600. With duplicate entries, the first in file order wins.
        for (FeeItem item : mItems) {
            if (item.id == payId && item.price == payPrice) {
                return item;
            }
        }
        return null;
    }
}
