/*
 * Selects a DeclareMQMessageBuilder by type. When handlerMap has no class name for the type, it
 * returns a new DefaultDeclareMQMessageBuilder. Otherwise it creates the named class reflectively.
 */
package kd.taxc.bdtaxr.common.mq.messagebuilder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.common.mq.messagebuilder.impl.DefaultDeclareMQMessageBuilder;

/**
 * 申报MQ消息构建工厂
 *
 */

public class DeclareMQMessageBuilderFactory {
    private static Map<String, String> handlerMap = new HashMap<String, String>();

    public static DeclareMQMessageBuilder getInstance(String type) {
        String className = handlerMap.get(type);
        if (className == null) {
            return new DefaultDeclareMQMessageBuilder();
        }
        // A new instance is returned on every call. A class that does not implement
        // DeclareMQMessageBuilder fails this cast with ClassCastException.
        return (DeclareMQMessageBuilder) TypesContainer.createInstance(className);
    }

}
