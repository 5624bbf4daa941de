// Stand-in for the Kingdee platform's InteServiceHelper: a user's regional settings (the date format).
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
