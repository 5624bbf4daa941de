/*
 * Holds the start date, end date and extra parameters used when building a template. Instances are
 * read-only from outside: the constructors are private and there are only getters. New values come
 * from the nested Builder, whose build copies its current three fields into a new instance.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 模板构建选项
 */
public class TemplateBuildOptions implements Serializable {
    private Date startDate;
    private Date endDate;

    private Map<String, Object> extendParams;

    private TemplateBuildOptions() {
    }

    private TemplateBuildOptions(Date startDate, Date endDate, Map<String, Object> extendParams) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.extendParams = extendParams;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    /**
     * Calls build on a fresh Builder with nothing set, so start date, end date and extendParams
     * are all null.
     */
    public static TemplateBuildOptions custom() {
        return new Builder().build();
    }

    /**
     * Can be reused: each build makes a new options object, but every build passes on the same
     * extendParams map reference the builder holds.
     */
    public static class Builder {
        private Date startDate;
        private Date endDate;
        private Map<String, Object> extendParams;

        public TemplateBuildOptions build() {
            return new TemplateBuildOptions(startDate, endDate, extendParams);
        }

        public Builder setStartDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setEndDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder setExtendParams(Map<String, Object> extendParams) {
            this.extendParams = extendParams;
            return this;
        }


    }
}
