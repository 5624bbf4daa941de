// Stand-in for the Kingdee platform's BFTrackerServiceHelper: bill links (BOTP) kept in the store as rows of
// "botp_link" (sbillentity, sentrykey, sbillid, sentryid, tbillentity, tentrykey, tbillid, tentryid).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    public static final String LINK = "botp_link";

    /** Source bills of bills: source entity to bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        for (DynamicObject l : Store.find(LINK, new QFilter("tbillentity", "=", entity), new QFilter("tbillid", "in", Arrays.asList(billIds)))) {
            out.computeIfAbsent(l.getString("sbillentity"), k -> new HashSet<>()).add(l.getLong("sbillid"));
        }
        return out;
    }

    /** Target bills of bills: target entity to bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        for (DynamicObject l : Store.find(LINK, new QFilter("sbillentity", "=", entity), new QFilter("sbillid", "in", Arrays.asList(billIds)))) {
            out.computeIfAbsent(l.getString("tbillentity"), k -> new HashSet<>()).add(l.getLong("tbillid"));
        }
        return out;
    }

    /** Entry rows and, up the links, the rows they were pushed from. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] entryIds) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Long id : entryIds) {
            // The starting rows are built with a null bill id, so the root nodes carry no bill id
            // here, whereas the platform's row ids for the given entries include their bill.
            nodes.add(up(entity, entryKey, null, id));
        }
        return nodes;
    }

    private static BFRowLinkUpNode up(String entity, String entryKey, Long billId, Long entryId) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(rowId(entity, entryKey, billId, entryId));
        for (DynamicObject l : Store.find(LINK, new QFilter("tbillentity", "=", entity), new QFilter("tentrykey", "=", entryKey), new QFilter("tentryid", "=", entryId))) {
            node.getSrcNodes().add(up(l.getString("sbillentity"), l.getString("sentrykey"), l.getLong("sbillid"), l.getLong("sentryid")));
        }
        return node;
    }

    private static BFRowId rowId(String entity, String entryKey, Long billId, Long entryId) {
        return new BFRowId(EntityMetadataCache.loadTableDefine(entity, entity).getTableId(),
                EntityMetadataCache.loadTableDefine(entity, entryKey).getTableId(), billId, entryId);
    }

    /** Entry rows and, down the links, the rows pushed from them. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] entryIds) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (Long id : entryIds) {
            nodes.add(down(entity, entryKey, null, id));
        }
        return nodes;
    }

    private static BFRowLinkDownNode down(String entity, String entryKey, Long billId, Long entryId) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(rowId(entity, entryKey, billId, entryId));
        for (DynamicObject l : Store.find(LINK, new QFilter("sbillentity", "=", entity), new QFilter("sentrykey", "=", entryKey), new QFilter("sentryid", "=", entryId))) {
            node.getTNodes().add(down(l.getString("tbillentity"), l.getString("tentrykey"), l.getLong("tbillid"), l.getLong("tentryid")));
        }
        return node;
    }
}
