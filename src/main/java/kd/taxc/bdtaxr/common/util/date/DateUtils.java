/*
 * Formats and parses dates and computes calendar periods for tax declarations. Month, season,
 * half-year and year bounds all come from firstOfMonths and lastOfMonths, which treat a period as
 * a block of 1, 3, 6 or 12 months counted from January. validDateRange, getTaxLimit and
 * getTaxLimitTips build on those two to recognise and label a period. Every call creates its own
 * SimpleDateFormat and Calendar in the default time zone, because SimpleDateFormat is not
 * thread-safe.
 */
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：格式化/解析（默认 yyyy-MM-dd）、月/季/半年/年的首末日、加减、申报期限（month/season/halfyear/year）。
 * 首日、末日都取当天 00:00:00，getDayLast 与 getLastDateOfMonth1 取当天 23:59:59。
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYYMM = "yyyyMM";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";
    public static final String YYYYMM_CHINESE = "yyyy年MM月";

    private static final String[] ANY_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
            "yyyy年MM月dd日", "yyyy年M月d日", "yyyyMMdd", "yyyy.MM.dd", "yyyy-MM", "yyyyMM"};

    private DateUtils() {
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        // A null date gives null rather than an exception.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** yyyy-MM */
    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    public static Date stringToDate(String str) {
        return stringToDate(str, YYYY_MM_DD);
    }

    /** 按格式解析；空串返回 null，格式不符抛出 IllegalArgumentException。 */
    public static Date stringToDate(String str, String pattern) {
        // Null or blank input returns null instead of throwing. Other input is parsed leniently,
        // so "2024-13-01" rolls over to 2025-01-01.
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date [" + str + "] is not in format " + pattern, e);
        }
    }

    /** 严格按 yyyy-MM-dd 解析（不接受 2024-13-01 这样的越界值）。 */
    public static Date stringToDate2(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DD);
        // Non-lenient parsing makes an out-of-range month or day raise ParseException, which is
        // rethrown as IllegalArgumentException.
        sdf.setLenient(false);
        try {
            return sdf.parse(str.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date [" + str + "] is not in format " + YYYY_MM_DD, e);
        }
    }

    /** 依次尝试常见格式（含中文年月日），都不符时返回 null。 */
    public static Date stringToDateInAnyFormat(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        for (String pattern : ANY_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setLenient(false);
            try {
                Date date = sdf.parse(str.trim());
                // Accepts a pattern only if formatting the parsed date gives text of the same
                // length as the input. For example, "2024年3月5日" parses with yyyy年MM月dd日, but that
                // pattern formats it as "2024年03月05日" (11 characters against 9), so the next
                // pattern, yyyy年M月d日, is the one accepted.
                if (sdf.format(date).length() == str.trim().length()) {
                    return date;
                }
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        return null;
    }

    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(trunc(date));
        c.add(Calendar.DAY_OF_MONTH, 1);
        // Midnight of the next day minus one second; for example, 2024-03-05 10:20 gives
        // 2024-03-05 23:59:59.
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 1..12 */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static boolean isFirstMonthWithinYear(Date date) {
        return getMonthOfDate(date) == 1;
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstOfMonths(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastOfMonths(date, 1);
    }

    /** 当月最后一天 23:59:59，用于生效/失效日期这类含当天的比较。 */
    public static Date getLastDateOfMonth1(Date date) {
        return getDayLast(getLastDateOfMonth(date));
    }

    /** 当月最后一天 00:00:00，与选取的日期比较是否为月末。 */
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    /** 指定年月最后一天，yyyy-MM-dd。 */
    public static String getLastDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field so the result lands at midnight, and month - 1 adapts to
        // Calendar's zero-based months. For example, (2024, 2) gives "2024-02-29".
        c.clear();
        c.set(year, month - 1, 1);
        return format(getLastDateOfMonth(c.getTime()));
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstOfMonths(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastOfMonths(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstOfMonths(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastOfMonths(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstOfMonths(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastOfMonths(date, 12);
    }

    /** 相差天数 end - start（按日历日）。 */
    public static int getDayDiff(Date start, Date end) {
        long diff = trunc(end).getTime() - trunc(start).getTime();
        // Rounding absorbs 23- or 25-hour days around daylight-saving changes; for example,
        // 2024-03-01 to 2024-03-04 gives 3.
        return (int) Math.round(diff / (24d * 3600 * 1000));
    }

    /** 相差月数 end - start（只看年月）。 */
    public static int getMonthDiff(Date end, Date start) {
        // Day of month is ignored; for example, end 2024-03-31 and start 2023-11-01 give (1 × 12)
        // + 3 − 11 = 4.
        return (getYearOfDate(end) - getYearOfDate(start)) * 12 + getMonthOfDate(end) - getMonthOfDate(start);
    }

    /** date 是否严格位于 start 与 end 之间。 */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        // Strict on both ends, so a date equal to start or end returns false.
        return date != null && start != null && end != null && date.after(start) && date.before(end);
    }

    /**
     * 所属期 [start, end] 是否恰好是期限 taxLimit（month/season/halfyear/year）的一个整期。
     */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        if (taxLimit == null || start == null || end == null) {
            return false;
        }
        int months;
        switch (taxLimit) {
            case "month":
                months = 1;
                break;
            case "season":
                months = 3;
                break;
            case "halfyear":
                months = 6;
                break;
            case "year":
                months = 12;
                break;
            default:
                return false;
        }
        // start must be the first day of its period and end the last day of that same period. For
        // "season", 2024-07-01 to 2024-09-30 passes, but 2024-07-01 to 2024-10-31 fails.
        return trunc(start).equals(firstOfMonths(start, months)) && trunc(end).equals(lastOfMonths(start, months));
    }

    /** 所属期对应的期限：month/season/halfyear/year，都不是时返回空串。 */
    public static String getTaxLimit(Date start, Date end) {
        // Each period length is tried with the same start, so at most one period length can match.
        for (String taxLimit : new String[]{"month", "season", "halfyear", "year"}) {
            if (validDateRange(taxLimit, start, end)) {
                return taxLimit;
            }
        }
        return "";
    }

    /** 所属期的显示文字，如 2024年1月、2024年第1季度、2024年上半年、2024年，其余为 起至止。 */
    public static String getTaxLimitTips(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        int year = getYearOfDate(start);
        int month = getMonthOfDate(start);
        switch (getTaxLimit(start, end)) {
            case "month":
                return year + "年" + month + "月";
            case "season":
                // Season number from the start month; for example, month 7 gives (7 + 2) / 3 = 3.
                return year + "年第" + ((month + 2) / 3) + "季度";
            case "halfyear":
                return year + (month <= 6 ? "年上半年" : "年下半年");
            case "year":
                return year + "年";
            default:
                // Covers any range that is not a whole period, for example 2024-01-15至2024-02-14.
                return format(start) + "至" + format(end);
        }
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** 以 span 个月为一期（1 月、3 季、6 半年、12 年），date 所在期的首日。 */
    private static Date firstOfMonths(Date date, int span) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(trunc(date));
        int month = c.get(Calendar.MONTH);
        // The day is set to 1 before the month moves, so a 31st cannot spill into the following
        // month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Zero-based month rounded down to a multiple of span; for example, August (7) with span 3
        // gives 7 − 1 = 6, that is 1 July.
        c.set(Calendar.MONTH, month - month % span);
        return c.getTime();
    }

    private static Date lastOfMonths(Date date, int span) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(firstOfMonths(date, span));
        c.add(Calendar.MONTH, span);
        // First day of the period plus span months minus one day; for example, 2024-08-15 with
        // span 3 gives 2024-07-01, then 2024-10-01, then 2024-09-30.
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }
}
