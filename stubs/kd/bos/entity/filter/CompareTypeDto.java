// Stand-in for the Kingdee platform's CompareTypeDto: a compare type a filter column offers (code and name).
package kd.bos.entity.filter;

import kd.bos.exception.KDBizException;

public class CompareTypeDto {

    private final String id;
    private final String name;

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The host's compare types: code, display name and the filter they make. */
    public enum Type {
        EQUAL("67", "等于", "="), COMBO_EQUAL("105", "等于", "="), NOT_EQUAL("83", "不等于", "!="),
        IN("17", "在……中", "in"), NOT_IN("34", "不在……中", "not in"), CONTAIN("59", "包含", "like"),
        NOT_CONTAIN("58", "不包含", "not like"), START_WITH("60", "以……开始", "like"), END_WITH("211", "以……结束", "like");

        private final String code;
        private final String caption;
        private final String cp;

        Type(String code, String caption, String cp) {
            this.code = code;
            this.caption = caption;
            this.cp = cp;
        }

        public String getCode() {
            return code;
        }

        public String getCaption() {
            return caption;
        }

        public String getCp() {
            return cp;
        }

        /** The value as the filter compares it (like patterns get their %). */
        public Object pattern(Object value) {
            switch (this) {
                case CONTAIN:
                case NOT_CONTAIN:
                    return "%" + value + "%";
                case START_WITH:
                    return value + "%";
                case END_WITH:
                    return "%" + value;
                default:
                    return value;
            }
        }

        public static Type of(String code) {
            for (Type t : values()) {
                if (t.code.equals(code)) {
                    return t;
                }
            }
            throw new KDBizException("unsupported compare type " + code);
        }

        public CompareTypeDto toDto() {
            return new CompareTypeDto(code, caption);
        }
    }
}
