/*
 * Maps an invoice bill entity to its comma-separated invoice type codes. getEnumByEntityId returns
 * that text for an exact match and null for any other or null entity id: sim_vatinvoice_vehicles
 * gives "12".
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 发票类单据与其可选的发票类型（bd_invoicetype 编码，逗号分隔）
 */
public enum InvoiceTypeEnum {
    /** 销项发票 */
    SIM_VATINVOICE("sim_vatinvoice", "1,2,3,4,26,27,28"),
    /** 机动车销售统一发票 */
    SIM_VATINVOICE_VEHICLES("sim_vatinvoice_vehicles", "12");

    private String entityId;
    private String invoiceTypes;

    InvoiceTypeEnum(String entityId, String invoiceTypes) {
        this.entityId = entityId;
        this.invoiceTypes = invoiceTypes;
    }

    public static String getEnumByEntityId(String entityId) {
        for (InvoiceTypeEnum value : values()) {
            if (value.entityId.equals(entityId)) {
                return value.invoiceTypes;
            }
        }
        return null;
    }
}
