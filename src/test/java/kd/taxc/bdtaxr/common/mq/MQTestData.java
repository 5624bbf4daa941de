package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Broker;
import kd.bos.host.HostDb;
import kd.bos.host.HostLog;
import kd.bos.host.Store;

/** Data for the MQ tests, loaded as the host loads a scenario's data; and the broker's messages read back. */
public final class MQTestData {

    private MQTestData() {
    }

    /**
     * Store, broker, host database and log are all static, so a stale message or logged row from
     * another test would change the counts.
     */
    public static void reset() {
        Store.clear();
        Broker.clear();
        HostDb.clear();
        HostLog.drain();
    }

    /** Saves a row given as JSON (a nested object is a reference, yyyy-MM-dd text a date). */
    public static DynamicObject save(String entity, String json) {
        try {
            return Store.save(entity, ExampleHost.toObject(entity, JSON.parseObject(json)));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each broker message is parsed from its string form; an empty queue gives an empty list.
     */
    public static List<JSONObject> messages(String queue) {
        List<JSONObject> out = new ArrayList<>();
        for (Object m : Broker.messages(queue)) {
            out.add(JSON.parseObject(m.toString()));
        }
        return out;
    }
}
