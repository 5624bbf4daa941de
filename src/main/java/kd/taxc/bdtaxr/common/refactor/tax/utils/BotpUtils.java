/*
 * Resolves business-flow links between bills through BFTrackerServiceHelper. One method copies
 * both the source and the target bills of a single bill into a map the caller passes in. The other
 * maps a single entry row of one bill type to a linked entry row of another. It tries the
 * downstream link search first and falls back to the upstream one. Both private searches load
 * table definitions from EntityMetadataCache, keep only link nodes on the expected entry tables,
 * and group the linked entry ids by the starting row id.
 */
package kd.taxc.bdtaxr.common.refactor.tax.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

public class BotpUtils {
    private static Log logger = LogFactory.getLog(BotpUtils.class);

    /**
     * Writes into the caller's map in place. Target-bill results are put after source-bill
     * results, so a form key present in both ends up with the target id set. Any exception is
     * logged and swallowed, leaving whatever was already put.
     */
    public static void findSourceBills(Map<String, HashSet<Long>> sourceBills, String entityNumber, long billIds) {
        try {
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(entityNumber, new Long[]{billIds});
            map.forEach((k, v) -> sourceBills.put(k, v));
            Map<String, HashSet<Long>> targetBil = BFTrackerServiceHelper.findTargetBills(entityNumber, new Long[]{billIds});
            targetBil.forEach((k, v) -> sourceBills.put(k, v));
        } catch (Exception e) {
            logger.error("findSourceBills:", e);
        }
    }

    /**
     * 获取单据分录关系
     */
    public static long findSourceEntryBills(String sourceNumber, String soureEntryNumber, String targetNumber, String targetEntityNumber, long id) {
        logger.error("tax-findSourceEntryBills:开始调用");
        Set<Long> set=null;
            // With an empty source number neither search runs, set stays null and the method
            // returns 0.
            if (StringUtils.isNotEmpty(sourceNumber)){
                set = findSourceEntryDownBills(sourceNumber, soureEntryNumber, targetNumber, targetEntityNumber, id);
                // An empty or null downstream result triggers the upstream search with the same
                // arguments.
                if (null == set || ObjectUtils.isEmpty(set)) {
                    set = findSourceEntryUpBills(sourceNumber, soureEntryNumber, targetNumber, targetEntityNumber, id);
                }

            }
        logger.error("tax-set:" + JsonUtil.toJson(set));
        if(null==set)
        {
            return 0L;
        }
            if (set.size() > 0) {
                // Returns the first element in HashSet iteration order, so when several rows are
                // linked, which one comes back is not determined by the set's contents order.
                return set.toArray(new Long[0])[0];
            }
        return  0L;
    }

    /**
     * Starts from row id of sourceNumber/soureEntryNumber and walks upstream, treating
     * targetNumber as the upstream bill and targetEntityNumber as its entry.
     */
    private static Set<Long> findSourceEntryUpBills(String sourceNumber, String soureEntryNumber, String targetNumber, String targetEntityNumber, long id) {
        // 根据实体号与分录主键号加载单据表定义
        // 该表定义主表对象
        TableDefine srcMainTable = EntityMetadataCache.loadTableDefine(targetNumber, targetNumber);
        // 该表定义源分录对象
        TableDefine srcEntryTable = EntityMetadataCache.loadTableDefine(targetNumber, targetEntityNumber);

        // 该表定义目的分录
        TableDefine targetEntryTable = EntityMetadataCache.loadTableDefine(sourceNumber, soureEntryNumber);

        // 目的向上搜索源的关系
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(sourceNumber, soureEntryNumber, new Long[]{id});
        logger.info("tax-linkUpNodes"+JsonUtil.toJson(linkUpNodes));

        Map<Long, Set<Long>> rowId_SrcRowIds = new HashMap<>();
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            // 目的单据或分录对应的ID，如果查出来的与目标单据一致，那么对应的关联的源单据的就是正确的值
            if (Long.compare(targetEntryTable.getTableId(), linkUpNode.getRowId().getTableId()) != 0) {
                continue;
            }

            Long targetRowId = linkUpNode.getRowId().getEntryId();
            if (!rowId_SrcRowIds.containsKey(targetRowId)) {
                rowId_SrcRowIds.put(targetRowId, new HashSet<>());
            }

            // Limits upstream nodes to the targetNumber bill; the entry-table check below then
            // drops nodes at bill-header level.
            List<BFRowLinkUpNode> srcRowNodes = linkUpNode.findSourceNodes(srcMainTable.getTableId());
            for (BFRowLinkUpNode srcRowNode : srcRowNodes) {
                // 目的下源的单据id，并不是目标分录对应的源分录id，所以需要过滤
                if (Long.compare(srcEntryTable.getTableId(), srcRowNode.getRowId().getTableId()) != 0) {
                    continue;
                }
                Long srcRowId = srcRowNode.getRowId().getEntryId();
                rowId_SrcRowIds.get(targetRowId).add(srcRowId);
            }
        }
        if (!rowId_SrcRowIds.isEmpty()) {
            // Null when id is not among the grouped keys. Example: if row 100 links up to entry
            // rows 7 and 9, the result is {7, 9}.
            return rowId_SrcRowIds.get(id);
        }

        return null;
    }

    /**
     * Mirror of the upstream search: starts from row id of the source entry and walks downstream
     * to entry rows of targetNumber/targetEntityNumber.
     */
    private static Set<Long> findSourceEntryDownBills(String sourceNumber, String soureEntryNumber, String targetNumber, String targetEntityNumber, long id) {
        TableDefine sourceEntryTable = EntityMetadataCache.loadTableDefine(sourceNumber, soureEntryNumber);
        TableDefine targetMainTable = EntityMetadataCache.loadTableDefine(targetNumber, targetNumber);
        TableDefine targetEntryTable = EntityMetadataCache.loadTableDefine(targetNumber, targetEntityNumber);

        // 源向下搜索目的的关系
        List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(sourceNumber, soureEntryNumber, new Long[]{id});
        logger.info("tax-linkDownNodes"+JsonUtil.toJson(linkDownNodes));
        Map<Long, Set<Long>> rowId_targetRowIds = new HashMap<>();
        for (BFRowLinkDownNode linkDownNode : linkDownNodes) {
            // 源分录表id与查询出来的表id一致的话，对应的RowId就是正确的
            if (Long.compare(sourceEntryTable.getTableId(), linkDownNode.getRowId().getTableId()) != 0) {
                continue;
            }

            Long sourceRowId = linkDownNode.getRowId().getEntryId();
            if (!rowId_targetRowIds.containsKey(sourceRowId)) {
                rowId_targetRowIds.put(sourceRowId, new HashSet<>());
            }

            // Restricts downstream nodes to the targetNumber bill; the next check keeps only rows
            // of its entry table.
            List<BFRowLinkDownNode> targetRowNodes = linkDownNode.findTargetNodes(targetMainTable.getTableId());
            for (BFRowLinkDownNode targetRowNode : targetRowNodes) {
                if (Long.compare(targetEntryTable.getTableId(), targetRowNode.getRowId().getTableId()) != 0) {
                    continue;
                }
                Long targetRowId = targetRowNode.getRowId().getEntryId();
                rowId_targetRowIds.get(sourceRowId).add(targetRowId);
            }
        }

        // An empty map, meaning no node matched the source entry table, gives null, which the
        // caller treats like an empty result.
        if (!rowId_targetRowIds.isEmpty()) {
            return rowId_targetRowIds.get(id);
        }
        return null;
    }
}
