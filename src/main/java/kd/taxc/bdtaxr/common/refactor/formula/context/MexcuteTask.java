/*
 * Computes M formulas in batches. getValue splits the formula map into batches of up to four
 * entries. executor takes one batch and evaluates every key and formula text pair through the
 * shared context, returning the computed values under the same keys.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.threadpools.Task;

/**
 * M公式（元数据取数）多线程执行：每批次的公式取数后放入上下文，key为公式文本的hash
 */
public class MexcuteTask extends Task<Map<String, String>> {

    /**
     * Caps the size of each batch, so ten formulas become batches of 4, 4 and 2.
     */
    private static final int BATCH_SIZE = 4;

    private final Map<String, String> mFormulasMap;

    private final AbstractContext context;

    public MexcuteTask(Map<String, String> mFormulasMap, AbstractContext context) {
        // A null map becomes an empty one, so getValue returns an empty list instead of failing.
        this.mFormulasMap = mFormulasMap == null ? new HashMap<>() : mFormulasMap;
        this.context = context;
    }

    @Override
    public List<Map<String, String>> getValue() {
        List<Map<String, String>> batches = new ArrayList<>();
        // Partitions a snapshot of the key set, so only the last batch can hold fewer than four
        // keys.
        for (List<String> keys : Lists.partition(new ArrayList<>(mFormulasMap.keySet()), BATCH_SIZE)) {
            Map<String, String> batch = new HashMap<>(keys.size());
            keys.forEach(k -> batch.put(k, mFormulasMap.get(k)));
            batches.add(batch);
        }
        return batches;
    }

    @Override
    public Map<String, String> executor(Map<String, String> batch) {
        Map<String, String> values = new HashMap<>(batch.size());
        for (Map.Entry<String, String> entry : batch.entrySet()) {
            // Each result from calMFormula is stored under the formula's own key, so callers can
            // match values back to their formulas.
            values.put(entry.getKey(), context.calMFormula(entry.getKey(), entry.getValue()));
        }
        return values;
    }
}
