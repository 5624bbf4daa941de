// Stand-in for the Kingdee platform's DateTimeProp: a date field and its format.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateTimeProp extends FieldProp {

    private String pattern = "yyyy-MM-dd";

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(pattern);
    }

    public void setDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public String getDisplayFormatString() {
        return pattern;
    }
}
