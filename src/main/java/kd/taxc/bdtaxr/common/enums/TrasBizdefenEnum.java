/*
 * Maps a fixed set of attached-data entries to a lookup number, a Long id and a
 * MultiLangEnumBridge label, and resolves an id from a number. Each number is
 * tcvvt_tras_attached#1# followed by the constant's own name. The three values are set once by the
 * constructor and only read afterwards. getIdByNumber is the single lookup, and it scans values()
 * in declaration order.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TrasBizdefenEnum {

    /**
     * Keep numbers unique: getIdByNumber returns the id of the first match in declaration order,
     * so a duplicated number would hide the later constant.
     */
    hhsyqqqssjjlx("tcvvt_tras_attached#1#hhsyqqqssjjlx",1500108120574521344L,new MultiLangEnumBridge("混合所有制企业所属经济类型","TrasBizdefenEnum_0","taxc-bdtaxr-common")),
    jtgsqk("tcvvt_tras_attached#1#jtgsqk",1500108305048399872L,new MultiLangEnumBridge("集团公司情况","TrasBizdefenEnum_1","taxc-bdtaxr-common")),
    ssqyjt("tcvvt_tras_attached#1#ssqyjt",1500108458920636416L,new MultiLangEnumBridge("所属企业集团","TrasBizdefenEnum_2","taxc-bdtaxr-common")),
    zzsjnfs("tcvvt_tras_attached#1#zzsjnfs",1500108608682455040L,new MultiLangEnumBridge("增值税缴纳方式","TrasBizdefenEnum_3","taxc-bdtaxr-common")),
    xfsjnfs("tcvvt_tras_attached#1#xfsjnfs",1500108909984231424L,new MultiLangEnumBridge("消费税缴纳方式","TrasBizdefenEnum_4","taxc-bdtaxr-common")),
    qysdsjnfs("tcvvt_tras_attached#1#qysdsjnfs",1500109183998111744L,new MultiLangEnumBridge("企业所得税缴纳方式","TrasBizdefenEnum_5","taxc-bdtaxr-common")),
    qysdsyhzcxs("tcvvt_tras_attached#1#qysdsyhzcxs",1502972040955963392L ,new MultiLangEnumBridge("企业所得税优惠政策形式","TrasBizdefenEnum_6","taxc-bdtaxr-common")),
    qygm("tcvvt_tras_attached#1#qygm",1500110554763767808L,new MultiLangEnumBridge("企业规模（工业和信息化部标准）","TrasBizdefenEnum_7","taxc-bdtaxr-common")),
    ssgsssdq("tcvvt_tras_attached#1#ssgsssdq", 1500773012666900480L,new MultiLangEnumBridge("上市公司上市地区","TrasBizdefenEnum_8","taxc-bdtaxr-common")),
    sfzmqqy("tcvvt_tras_attached#1#sfzmqqy",1500110689551921152L,new MultiLangEnumBridge("是否自贸区企业","TrasBizdefenEnum_9","taxc-bdtaxr-common")),
    qycwhsfsjbbq("tcvvt_tras_attached#1#qycwhsfsjbbq", 1500110810843049984L,new MultiLangEnumBridge("企业财务核算方式及报表期","TrasBizdefenEnum_10","taxc-bdtaxr-common")),
    zxqyhjzzhzz("tcvvt_tras_attached#1#zxqyhjzzhzz",1500112130119430144L,new MultiLangEnumBridge("执行企业会计制度或准则","TrasBizdefenEnum_11","taxc-bdtaxr-common")),
    qyjyzt("tcvvt_tras_attached#1#qyjyzt",1500112250596618240L,new MultiLangEnumBridge("企业经营状态","TrasBizdefenEnum_12","taxc-bdtaxr-common")),
    cjjc("tcvvt_tras_attached#1#cjjc",1500112385066004480L,new MultiLangEnumBridge("采集级次","TrasBizdefenEnum_13","taxc-bdtaxr-common")),
    zzsyhzcxs( "tcvvt_tras_attached#1#zzsyhzcxs", 1506050567490023424L,new MultiLangEnumBridge("增值税优惠政策形式","TrasBizdefenEnum_14","taxc-bdtaxr-common")),
    zzscktsfs("tcvvt_tras_attached#1#zzscktsfs",1508765115602947072L,new MultiLangEnumBridge("增值税出口退税方式","TrasBizdefenEnum_15","taxc-bdtaxr-common")),
    zzsdeadline("tcvvt_tras_attached#1#zzsdeadline",1528090006973869056L,new MultiLangEnumBridge("增值税申报周期","TrasBizdefenEnum_16","taxc-bdtaxr-common"));


    private String number;

    /**
     * Returned by getIdByNumber, where 0 means no match; none of the constants carries 0, which
     * keeps that result unambiguous.
     */
    private Long id;

    private MultiLangEnumBridge bizdefName;

    TrasBizdefenEnum(String number, Long id, MultiLangEnumBridge bizdefName) {
        this.number = number;
        this.id = id;
        this.bizdefName = bizdefName;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public MultiLangEnumBridge getBizdefName() {
        return bizdefName;
    }

    /**
     * The number must be non-null, because equals is called on the argument, so a null input
     * throws NullPointerException instead of falling through to 0. Example:
     * tcvvt_tras_attached#1#jtgsqk matches the second constant and returns 1500108305048399872L.
     */
    public static Long getIdByNumber(String number){
        for (TrasBizdefenEnum value : TrasBizdefenEnum.values()) {
            if (number.equals(value.getNumber())){
                return value.getId();
            }
        }
        // No match gives 0L rather than null, so callers test for zero, not null.
        return 0L;
    }

}
