/*
 * Picks the business-parameter builder for a template type. Every branch returns a
 * DefaultInitParams or a subclass of it, and any unmatched or null type gets the default builder.
 */
package kd.taxc.bdtaxr.common.declare.initparam;

import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.formula.biz.impl.TotfWhsyjsfInitParams;

/**
 * 按模板类型取业务参数构造器：增值税一般纳税人（含汇总、预缴及底稿）、文化事业建设费，其余用默认
 */
public class InitParamsService {

    private InitParamsService() {
    }

    public static DefaultInitParams getInitParams(String templateType) {
        // A prefix match, so every type code that begins with either VAT general-taxpayer prefix
        // shares the VAT builder; null skips to the checks below.
        if (templateType != null && (templateType.startsWith(TemplateTypeConstant.ZZSYBNSR)
                || templateType.startsWith(TemplateTypeConstant.DRAFT_ZZSYBNSR))) {
            return new TcvatInitParams();
        }
        // Exact match only, unlike the prefix checks above.
        if (TemplateTypeConstant.TOTF_WHSYJSF.equals(templateType)) {
            return new TotfWhsyjsfInitParams();
        }
        return new DefaultInitParams();
    }
}
