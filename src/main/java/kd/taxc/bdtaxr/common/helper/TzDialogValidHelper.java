/*
 * Checks that card entry rows whose current total differs from the original declared amount carry
 * an adjustment explanation, but only when the "tzsmbl" parameter is "true". The one-argument
 * overload finds the field keys for the current form and passes them to the five-argument
 * overload. That overload scans every row, sets the explanation field's colour to red or black,
 * and shows a single error notification when any row fails.
 */
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TzDialogValidHelper {
    private static final Log LOGGER = LogFactory.getLog(TzDialogValidHelper.class);
    private static final String CARDENTITY_KEY = "CARDENTITY_KEY";
    private static final String TZSM_KEY = "TZSM_KEY";
    private static final String CARD_TOTALAMOUNT_KEY = "CARD_TOTALAMOUNT_KEY";
    private static final String CARD_ORIGINAMOUNT_KEY = "CARD_ORIGINAMOUNT_KEY";
    /**
     * Maps a form entity id to the field keys of its card entry, explanation, total and original
     * amount; only "tcvat_accdetail_list" is registered here.
     */
    private static final HashMap<String, Map<String, String>> DIALOG_FIELD_KEY_MAP = new HashMap<String, Map<String, String>>(){{
        HashMap<String, String> fieldKeyMap = new HashMap<>();
        fieldKeyMap.put(CARDENTITY_KEY, "entryentitycard");
        fieldKeyMap.put(TZSM_KEY, "cardtzsm");
        fieldKeyMap.put(CARD_TOTALAMOUNT_KEY, "cardtotalamount");
        fieldKeyMap.put(CARD_ORIGINAMOUNT_KEY, "cardoriginamount");
        put("tcvat_accdetail_list", fieldKeyMap);
    }};

    /**
     * @Param: [plugin]
     * @return: boolean
     * @Description: 校验调整说明是否必填
     */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin) {
        // A form whose entity id is not registered here is not validated and passes with true.
        Map<String, String> map = DIALOG_FIELD_KEY_MAP.get(plugin.getView().getEntityId());
        if (map == null) {
            return true;
        }
        String cardEntityKey = map.get(CARDENTITY_KEY);
        String tzsmKey = map.get(TZSM_KEY);
        String cardtotalamountKey = map.get(CARD_TOTALAMOUNT_KEY);
        String cardoriginamountKey = map.get(CARD_ORIGINAMOUNT_KEY);
        // If any of the four keys is missing or empty, the check is skipped and true is returned.
        if (map == null || StringUtil.isEmpty(cardEntityKey) || StringUtil.isEmpty(tzsmKey)
                || StringUtil.isEmpty(cardtotalamountKey) || StringUtil.isEmpty(cardoriginamountKey)) {
            return true;
        }
        return validTzsmMustInput(plugin, cardEntityKey, tzsmKey, cardtotalamountKey, cardoriginamountKey);
    }

    /**
     * @Param: [plugin, cardEntityKey, tzsmKey, 本期合计, 原申报表金额]
     * @return: boolean
     * @Description: 校验调整说明是否必填
     */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin, String cardEntityKey, String tzsmKey, String cardtotalamountKey, String cardoriginamountKey) {
        boolean success = true;
        // Validation runs only when the parameter equals exactly "true"; any other value,
        // including null, returns true untouched.
        String tzsmbl = TaxcParamsConfigHelper.queryParamsConfig("tzsmbl");
        if (Objects.equals("true", tzsmbl)) {
            CardEntry cardEntry = (CardEntry) plugin.getControl(cardEntityKey);
            DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity(cardEntityKey);
            int index;
            for (DynamicObject row : entryEntity) {
                // The seq field starts at 1 and custom property indexes start at 0, so seq 3 gives
                // index 2.
                index = row.getInt("seq") - 1;
                BigDecimal cardtotalamount = row.getBigDecimal(cardtotalamountKey);
                BigDecimal cardoriginamount = row.getBigDecimal(cardoriginamountKey);
                String tzsm = row.getString(tzsmKey);
                String fc = "black";
                // A null amount counts as zero, and compareTo ignores scale, so 100.00 equals 100.
                // With total 120, original 100 and an empty explanation, the row fails and turns
                // red.
                if ((cardtotalamount == null ? BigDecimal.ZERO : cardtotalamount).compareTo(cardoriginamount == null ? BigDecimal.ZERO : cardoriginamount) != 0 && StringUtil.isEmpty(tzsm)) {
                    // 保存时给出提示信息
                    success = false;
                    // 必填红色
                    fc = "red";
                }
                // Every row gets a colour, so a row corrected since the last check returns to
                // black.
                HashMap<String, Object> propertiesMap = new HashMap<>(8);
                HashMap<String, Object> properties = new HashMap<>(8);
                propertiesMap.put("fc", fc);
                properties.put(tzsmKey, propertiesMap);
                cardEntry.setCustomProperties(cardEntityKey, index, properties);
            }
            // One notification is shown however many rows failed.
            if (!success) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("调整说明为必填项，请录入值。", "TzDialogValidHelper_0", "taxc-bdtaxr-common"));
            }
        }
        // The result is false only if at least one row failed.
        return success;
    }
}
