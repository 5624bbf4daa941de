/*
 * Keeps the risk items attached to a working-paper record: check-formula failures as item type "1"
 * and risk-control results as item type "2". Each item is written to the draft risk table together
 * with the paper's table and id. saveRiskItem replaces the stored items and then sets the paper's
 * two risk status fields. deleteRiskItem removes the items of a set of papers.
 */
package kd.taxc.bdtaxr.common.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 底稿服务：底稿上的风险事项（来自申报表的校验与风险管控结果）
 */
public class DraftService {

    /** 底稿带风险事项的申报表类型 */
    public static final List<String> DRAFT_RISK_TYPES = Arrays.asList("zzsybnsr", "zzsxgmnsr", "qysdsjb", "qysdsnb");

    private static final String DRAFT_RISK = "bdtaxr_draft_risk";

    /**
     * 底稿表：计提底稿（sjjt）在 tpo_declare_main_tsd，纳税申报底稿在 tctb_draft_main
     */
    public static String getDraftTable(String draftpurpose) {
        // Only the exact value "sjjt" selects tpo_declare_main_tsd; any other value, null
        // included, gives tctb_draft_main.
        return "sjjt".equals(draftpurpose) ? "tpo_declare_main_tsd" : "tctb_draft_main";
    }

    /**
     * 保存底稿的风险事项，并更新底稿的风险状态
     *
     * @param draftTable 底稿表
     * @param draftId    底稿id
     * @param sbbId      申报表id
     * @param saveType   1 只更新风险管控事项，2 全部
     */
    public boolean saveRiskItem(String draftTable, String draftId, String sbbId, List<Map<String, String>> checkResultList,
                                List<Map<String, String>> riskResultList, int saveType) {
        // With no paper id, or an id of "0", nothing is written; the method returns true here, as
        // it does on every other path.
        if (EmptyCheckUtils.isEmpty(draftId) || "0".equals(draftId)) {
            return true;
        }
        // A non-numeric id makes Long.valueOf throw NumberFormatException.
        Long draftid = Long.valueOf(draftId);
        List<DynamicObject> items = new ArrayList<>();
        // Check-result items are rebuilt only in ALL_RISK mode; in any other mode checkResultList
        // adds no items.
        if (saveType == DeclareService.ALL_RISK && EmptyCheckUtils.isNotEmpty(checkResultList)) {
            for (Map<String, String> map : checkResultList) {
                items.add(newItem(draftTable, draftid, sbbId, "1", null, map.get("title"), map.get("content")));
            }
        }
        if (EmptyCheckUtils.isNotEmpty(riskResultList)) {
            for (Map<String, String> map : riskResultList) {
                items.add(newItem(draftTable, draftid, sbbId, "2", map.get("id"), map.get("tctrcriskname"), map.get("tctrcriskdesc")));
            }
        }
        QFilter filter = new QFilter("draftid", "=", draftid).and(new QFilter("drafttable", "=", draftTable));
        // In ONLY_RISK mode the filter is narrowed to type "2", so stored check items stay.
        // Otherwise every item of this paper is deleted before the new items are saved.
        if (saveType == DeclareService.ONLY_RISK) {
            filter.and(new QFilter("itemtype", "=", "2"));
        }
        DeleteServiceHelper.delete(DRAFT_RISK, filter.toArray());
        if (!items.isEmpty()) {
            SaveServiceHelper.save(items.toArray(new DynamicObject[0]));
        }
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftid, draftTable);
        if (draft != null) {
            // riskcontent becomes "abnormal" when any item for the paper remains after the save,
            // including check items kept in ONLY_RISK mode. riskstatus is "1" only when this call
            // received check results.
            boolean exists = QueryServiceHelper.exists(DRAFT_RISK, new QFilter("draftid", "=", draftid).and(new QFilter("drafttable", "=", draftTable)).toArray());
            draft.set("riskstatus", checkResultList == null || checkResultList.isEmpty() ? "0" : "1");
            draft.set("riskcontent", exists ? "abnormal" : "normal");
            SaveServiceHelper.update(draft);
        }
        return true;
    }

    /**
     * 删除底稿关联的风险事项
     *
     * @param draftTable 底稿表，如 tctb_draft_main
     * @param draftIds   底稿id
     */
    public void deleteRiskItem(String draftTable, Set<Object> draftIds) {
        // An empty id set skips the delete entirely.
        if (EmptyCheckUtils.isNotEmpty(draftIds)) {
            QFilter filter = new QFilter("drafttable", "=", draftTable).and(new QFilter("draftid", "in", draftIds));
            DeleteServiceHelper.delete(DRAFT_RISK, filter.toArray());
        }
    }

    private static DynamicObject newItem(String draftTable, Long draftId, String sbbId, String itemType, String riskResolveId,
                                         String itemName, String riskDesc) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject(DRAFT_RISK);
        item.set("drafttable", draftTable);
        item.set("draftid", draftId);
        item.set("sbbid", sbbId);
        item.set("itemtype", itemType);
        item.set("riskresolveid", riskResolveId);
        item.set("itemname", itemName);
        item.set("riskdesc", riskDesc);
        return item;
    }
}
