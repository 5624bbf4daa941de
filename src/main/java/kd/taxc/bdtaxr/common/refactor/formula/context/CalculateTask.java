/*
 * Splits a list of formulas into batches sized from the CPU count, then evaluates one batch at a
 * time through a shared Context. getValue produces the batches and executor evaluates a single
 * batch, logging elapsed time for each step.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class CalculateTask extends Task<List<FormulaVo>> {
    private static Log logger = LogFactory.getLog(CalculateTask.class);
    private List<FormulaVo> formulas;
    private Context context;
    private static final int FORMULA_SIZE = 5;

    public CalculateTask(List<FormulaVo> formulas,Context context) {
        this.formulas = formulas;
        this.context = context;
    }

    @Override
    public List<List<FormulaVo>> getValue() {
        long t1 = System.currentTimeMillis();
        List<List<FormulaVo>> list = new ArrayList<>();
        //根据CPU核心数决定批次数
        int cpu = Runtime.getRuntime().availableProcessors();
        // Guards against a non-positive core count so the batch-size division below never divides
        // by zero.
        if (cpu <= 0) {
            cpu = 4;
        }
        logger.info("计算公式多线程执行:公式量={}，CPU核心数={}",formulas.size(),cpu);
        int n = 2;//默认每个CPU预计执行2个批次
        // 将公式拆分为CPU的*2数量，每个核处理2个批次公式
        int size = (formulas.size()/(cpu*n)>0?formulas.size()/(cpu*n):16);
        // Example: 100 formulas on 8 cores gives 100/16 = 6 per batch, so 17 batches. With 10
        // formulas, 10/16 = 0, so the size falls back to 16 and yields one batch. An empty list
        // yields no batches.
        list.addAll(Lists.partition(formulas, size));
        long t2 = System.currentTimeMillis();
        logger.info("计算公式多线程执行归类耗时：{} ms,批数：{}",(t2-t1),list.size());
        return list;
    }

    @Override
    public List<FormulaVo> executor(List<FormulaVo> list) {
        long t1 = System.currentTimeMillis();
        for (FormulaVo vo : list) {
            // Every formula in the batch is evaluated in list order through the same Context held
            // by this task.
            context.calculate(vo);
        }
        long t2 = System.currentTimeMillis();
        logger.info("计算公式多线程执行耗时：{} ms,公式：{}条",(t2-t1),list.size());
        return null;
    }
}
