/*
 * String helpers that extend commons-lang3 StringUtils, so every inherited static method such as
 * isBlank or isNotEmpty can be called through this class. The methods are independent of one
 * another. The only shared state is two static regex values, and the compiled pattern is used only
 * by getMatchContent. They cover placeholder extraction, padding, whitespace and formula
 * normalization, numeric parsing, masking, entity unescaping and stack trace text.
 * formatFormulaStr feeds hashFormulaStr, so formulas that differ only in whitespace or letter case
 * give the same key.
 */
package kd.taxc.bdtaxr.common.util.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.crypto.HashUtil;
import kd.taxc.bdtaxr.common.util.crypto.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符工具类
 */
public class StringUtil extends StringUtils {

    /**
     * 正则表达式，用于匹配 ${(.*?)} 或 ${(.*)}
     */
    private static Pattern REGEX_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * Matches any single character that is not an ASCII letter or digit, including Chinese
     * characters and spaces.
     */
    private static String SPECIAL_REGEX = "[^a-zA-Z0-9]";

    /**
     * 匹配 ${(.*?)} 符号内的内容
     *
     * @param content 内容
     * @return String
     */
    public static String getMatchContent(String content) {
        // Blank input, including null, is returned unchanged.
        if (StringUtils.isBlank(content)) {
            return content;
        }

        Matcher matcher = REGEX_PATTERN.matcher(content);
        StringBuilder info = new StringBuilder();
        // Each match contributes its group 1, the text between "${" and the next "}", followed by
        // a comma. For example, "a${x}b${y}" gives "x,y".
        while (matcher.find()) {
            info.append(matcher.group(1));
            info.append(',');
        }
        // 删除最后逗号
        if (info.length() > 0) {
            info.deleteCharAt(info.length() - 1);
        } else {
            // With no placeholder found, the whole input is returned unchanged.
            info.append(content);
        }
        return info.toString();
    }

    /**
     * 字符串中指定字符左边补充
     *
     * @param obj       字符串或数字（数字类型务必先转String，避免变成科学计数法）
     * @param length    总长度
     * @param fillChar  填充字符
     * @return 新字符串
     */
    public static String fillCharAtLeft(Object obj, int length, char fillChar) {
        return fillCharByPosition(obj, length, fillChar, "left");
    }

    /**
     * 字符串中指定字符右边补充
     *
     * @param obj       字符串或数字（数字类型务必先转String，避免变成科学计数法）
     * @param length    总长度
     * @param fillChar  填充字符
     * @return 新字符串
     */
    public static String fillCharAtRight(Object obj, int length, char fillChar) {
        return fillCharByPosition(obj, length, fillChar, "right");
    }

    /**
     * 字符串指定位置添加字符
     *
     * @param obj       字符串或数字（数字类型务必先转String，避免变成科学计数法）
     * @param length    总长度
     * @param fillChar  填充字符
     * @param position  left、right
     * @return 新字符串
     */
    public static String fillCharByPosition(Object obj, int length, char fillChar, String position) {
        if (EmptyCheckUtils.isEmpty(obj)) {
            return String.valueOf(obj);
        }
        String str = String.valueOf(obj);
        // 空字符合法
        if (str.trim().length() >= length) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int fillLength = (length - str.length());
        for (int i = 0; i < fillLength; i++) {
            sb.append(fillChar);
        }
        // left 左边添加字符
        return "left".equalsIgnoreCase(position) ?  sb.append(str).toString() : sb.insert(0, str).toString();
    }

    /**
     * 生成报文md5
     *
     * @param content 报文内容
     * @return md5
     */
    public static String getMd5(String content) {
        if (StringUtils.isBlank(content)) {
            content = "";
        }
        // Lowercases the text and removes all whitespace before hashing, so "A b" and "ab" give
        // the same MD5. Blank input is hashed as the empty string.
        content = content.toLowerCase().replaceAll("\\s*", "");
        return MD5.md5(content);
    }

    /**
     * field string equals "null"
     *
     * @return is "null"
     */
    public static boolean eqNull(String content) {
        // Compares with the literal text "null", not with a null reference.
        return "null".equals(content);
    }

    /**
     * 中文字符判断
     *
     * @param str 内容
     * @return 返回结果
     */
    public static boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * 功能：判断字符串是否为数字
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        if (null == str) {
            return false;
        }

        // Accepts an optional sign, one or more digits and an optional fraction with digits on
        // both sides of the point. "-12.5" passes, while ".5", "1." and "1e3" fail.
        Pattern pattern = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+)?$");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 将字符串转换成数字
     *
     * @param text
     * @return
     */
    public static Double toNumber(String text) {
        double value = 0;
        try {
            // Null or non-numeric text gives 0.0, so the returned Double is never null.
            value = isNumeric(text) ? Double.parseDouble(text) : value;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 0转换成""空
     *
     * @param text
     * @return
     */
    public static Object zeroToBlank(Object text) {
        // Compares the text form, so Integer 0 and "0" become blank, while 0.0 and "00" are kept.
        if ("0".equals(String.valueOf(text))) {
            return "";
        }
        return text;
    }

    /**
     * 获取异常堆栈信息
     *
     * @param e 异常
     * @return String
     */
    public static String getStackTraceMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // Starts with the throwable's own toString, then lists only its own frames, one per line.
        sb.append(e.toString()).append('\t').append('\n');
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    /**
     * 公式字符串去除换行符、回车符、制表符、空格
     *
     * @param formula
     * @return
     */
    public static String formatFormulaStr(String formula) {
        if (isNotEmpty(formula)) {
            // 去除换行符、回车符、制表符,以及空格
            return formula.replace("\n", "").replace("\t", "").replace("\r", "").replace(" ", "").trim().toLowerCase();
        }
        return "";
    }

    /**
     * formatStringNoBlank
     *
     * @param str
     * @return String
     */
    public static String formatStringNoBlank(String str) {
        if (isNotEmpty(str)) {
            // 去除换行符、回车符、制表符,以及空格
            return str.replace("\n", "").replace("\t", "").replace("\r", "").replace(" ", "").trim();
        }
        return "";
    }

    /**
     * 去除字符串中的特殊符号
     * 
     * @param str
     * @return
     */
    public static String removeSpecialCharacter(String str) {
        if (StringUtil.isEmpty(str)) {
            return str;
        }
        // Keeps ASCII letters and digits only. For example, "a-b_1" gives "ab1".
        return str.replaceAll(SPECIAL_REGEX, "");
    }

    /**
     * hash 公式字符串
     *
     * @param formula
     * @return
     */
    public static String hashFormulaStr(String formula) {
        if (isNotEmpty(formula)) {
            // The formula is normalized first, then hashed and prefixed with "key". Any '-' in the
            // result is replaced by 'f'.
            return ("key" + HashUtil.strHash(formatFormulaStr(formula))).replaceAll("-", "f");
        }
        return "";
    }

    /**
     * 姓名、身份证等敏感内容做字符屏蔽
     * 
     * @param text 内容
     * @return 处理后内容
     */
    public static String dealWithSensitive(String text) {
        if (isNotBlank(text)) {
            StringBuilder sb = new StringBuilder();
            // Text longer than six characters keeps its first three and last three characters. For
            // example, "123456789" gives "123***789". Text of six characters or fewer is fully
            // masked.
            if (text.length() > 6) {
                String startStr = text.substring(0, 3);
                String end = text.substring(text.length() - 3);
                int hideLen = text.length() - 6;
                sb.append(startStr);
                for (int i = 0; i < hideLen; i++) {
                    sb.append("*");
                }
                sb.append(end);
            } else {
                for (int i = 0; i < text.length(); i++) {
                    sb.append("*");
                }
            }
            return sb.toString();
        } else {
            return text;
        }
    }

    public static String trimContainsChineseSpace(String input) {
        if (isNotBlank(input)) {
            // The three passes strip leading and trailing runs of non-breaking spaces, ordinary
            // spaces and ideographic spaces. Each character class also includes the ordinary
            // space.
            return input.replaceAll("(^[ \\u00A0]*|[ \\u00A0]*$)", "")// 处理不间断空格
            .replaceAll("(^[ \\u0020]*|[ \\u0020]*$)", "")// 处理半角空格
            .replaceAll("(^[ \\u3000]*|[ \\u3000]*$)", "");
        }
        return input;
    }

    /**
     * escapeText
     *
     * @param text 内容
     * @return String
     */
    public static String escapeText(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        boolean escape = text.contains("&amp;");
        int i = 0;
        // Repeats the "&amp;" replacement to undo nested escapes, so "&amp;amp;" becomes "&amp;"
        // and then "&". It stops after at most 100 passes.
        while (escape && i < 100) {
            text = text.replaceAll("&amp;", "&");
            escape = text.contains("&amp;");
            i++;
        }
        if (text.contains("&lt;")) {
            text = text.replaceAll("&lt;", "<");
        }
        return text;
    }

    /**
     *  用逗号分割的字符串中，只要有一个不为空
     *
     * @param css innerStr,innerDic,innerArray
     * @return 返回boolean
     */
    public static boolean isAnyNotBlank(String css) {
        if (isBlank(css)) {
            return false;
        }
        // Splits on commas and returns true on the first non-blank segment. ", ,a" gives true,
        // while ", ," gives false.
        String[] stringArray = css.split(",");
        for (int i = 0; i < stringArray.length; i++) {
            if (isNotBlank(stringArray[i])) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        // Prints "02", since Long 2 becomes "2" and is padded on the left to length 2.
        System.out.println(fillCharAtLeft(Long.valueOf(2), 2, '0'));
    }
}
