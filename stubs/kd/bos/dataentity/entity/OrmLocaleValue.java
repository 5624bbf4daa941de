// Stand-in for the Kingdee platform's OrmLocaleValue: a multi-language text, language code to text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;

public class OrmLocaleValue extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        put(RequestContext.get().getLang(), text);
    }

    /** The text in the current user's language, else the first one given. */
    public String getLocaleValue() {
        String text = get(RequestContext.get().getLang());
        return text != null || isEmpty() ? text : values().iterator().next();
    }
}
