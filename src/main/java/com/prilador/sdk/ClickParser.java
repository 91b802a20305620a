/*
 * Turns a tracking response into its string form without further parsing.
 */
package com.prilador.sdk;

public class ClickParser extends JsonParser<String> {
    @Override
    public Object parse(Object data) {
        return data.toString();
    }
}
