/*
 * Pulls formula reference tokens of the form {X[...]} out of formula text and splits each into a
 * type (up to two word characters before '[') and a value (the bracket body). parseformula finds
 * tokens with formulaExp, and parseFormulaZKH splits one token with formulaZKHExp into a map under
 * the type, value and orginal_str keys. getType, getValue and getOrginalStr read those keys back.
 * parseformulaContent finds {F[...]} wrappers in message text, whose inner tokens parseformula can
 * then extract, as main shows. parseformulaTypeKey, parseformulaNew and parseFormulaZKHnew do
 * similar splits character by character without regular expressions.
 */
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 公式解析工具类
 *
 */
public class ParseUtils {
    /**
     * A token is a brace, up to two word characters, then a bracket body whose allowed characters
     * exclude brackets and braces. So in {F[{Q[a#1]}]} only the inner {Q[a#1]} matches.
     */
    private final static String formulaExp = "\\{\\w{0,2}\\[[\\w\\s_\n\r\\.\\(\\),\\:\\%\\+\\-\\*\\/#!=`><（-）\\\\'\u4e00-\u9fa5]*\\]\\}";
    /**
     * Uses the same body set as formulaExp without the braces, with group 1 as the type and group
     * 2 as the value. Every token found by formulaExp therefore also matches here.
     */
    private final static String formulaZKHExp = "(\\w{0,2})\\[([\\w\\s_\n\r\\.\\(\\),\\:\\%\\+\\-\\*\\/#!=`><（-）\\\\'\u4e00-\u9fa5]*)\\]";
    /**
     * Matches an {F[...]} wrapper whose body may hold braces and brackets, so it spans nested
     * tokens such as {F[{Q[a#1]}]}.
     */
    private final static String contentExp = "\\{F\\[[\\{\\w{0,2}\\[[\\{\\}\\w\\s_\n\r\\.\\(\\),\\%#=><\\-\\\\']*\\]\\}\\+\\-\\*\\/]*\\]\\}";
    
    private final static String TYPE = "type";
    private final static String VALUE = "value";
    private final static String ORGINAL_STR = "orginal_str";
	/**
	 * Loads a sample message and token through ResManager, then prints the token split and the
	 * content-to-token-to-type/value stages.
	 */
	public static void main(String[] args) {
		
		String content = ResManager.loadKDString("{Q[行列维#1036898781553336320]}录入金额{F[{Q[tccit_dg_b105016#1#gjzqtglfdggfhywxcf]}]}＞（符合条件扣除限额{F[{Q[tccit_dg_b105016#1#fhtjkce]}]}与税收扣除限额{F[{Q[tccit_dg_b105016#1#sskcxe]}]}）的孰小值，请重新录入", "ParseUtils_0", "taxc-bdtaxr-common", new Object[0]);
		
		Map<String, String> result2 = parseFormulaZKH(ResManager.loadKDString("{Q[行列维#1036898781553336320]}", "ParseUtils_1", "taxc-bdtaxr-common", new Object[0]));
		System.out.println("================="+result2);
		List<String> list = parseformulaContent(content);
		for (String formula : list) {
			List<String> parts = parseformula(formula);
			for (String part : parts) {
				Map<String, String> result = parseFormulaZKH(part);
				System.out.println("================="+result);
			}
		}
	}
    
    
    /**
     * 判断是否是包括综合公式的公式
     * @param formula
     * @return
     */
    public static boolean isFormulaFormat(String formula) {
    	// Null or empty input is not a formula; otherwise one token anywhere in the text is
    	// enough.
    	if(StringUtil.isNotEmpty(formula)) {
    		Pattern pattern = Pattern.compile(formulaExp);
            Matcher matcher = pattern.matcher(formula);;
            return matcher.find();
    	}
        return false;
    }
    
    /**
     * 解析内容
     * @param formula
     * @return
     */
    public static List<String> parseformulaContent(String formula) {
        List<String> list = new ArrayList<String>();
        // Each {F[...]} match is returned whole, wrapper included, in order of appearance.
        Pattern pattern = Pattern.compile(getContentexp());
        Matcher matcher = pattern.matcher(formula);;
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return list;
    }

    /**
     * 解析综合公式
     *
     * @param formula
     * @return
     */
    public static List<String> parseformula(String formula) {
    	
    	long start = System.currentTimeMillis();
        List<String> list = new ArrayList<String>();
        String temp = formula;
        // An if wrapper loses its first three characters and its last one, e.g. if({Q[a]}>0,1,2)
        // becomes {Q[a]}>0,1,2. Tokens are then collected left to right.
        if (temp.startsWith("if")) {
            temp = temp.substring(3,temp.length()-1);
        }

        Pattern pattern = Pattern.compile(formulaExp);
        Matcher matcher = pattern.matcher(temp);
        while (matcher.find()) {
            list.add(matcher.group());
        }

        return list;
    }

    /**
     * 解析综括号公式 Q[1#2#3]
     *
     * @param formula
     * @return
     */
    public static Map<String, String> parseFormulaZKH(String formula) {
    	
    	long start = System.currentTimeMillis();
        Pattern pattern = Pattern.compile(formulaZKHExp);
        Matcher matcher = pattern.matcher(formula);
        Map<String, String> map = new HashMap<>();
       
        // Only the first match is used. For example, {Q[a#1#b]} gives type Q, value a#1#b and the
        // whole input as orginal_str. Input with no match gives an empty map, so getType and
        // getValue return null.
        if (matcher.find()) {
        	map.put(ORGINAL_STR, formula);
            map.put(TYPE, matcher.group(1));
            map.put(VALUE, matcher.group(2));
        }
        return map;
    }
    
    /**
     * 解析综括号公式 {Q[1#2#3]}{S[erwe]}<br>
     * 
     * type=Q value=1#2#3<br>
     * type=S value=erwe
     * @param formula
     * @return
     */
    public static List<Map<String, String>> parseformulaTypeKey(String formula) {
    	
    	// Scans character by character: '{' starts collecting the type, '[' switches to the value,
    	// and ']' after a non-blank value emits one map and resets. For {Q[1#2#3]}{S[erwe]} this
    	// yields two maps.
    	List<Map<String, String>> list = new ArrayList<>();
    	
 	    char[] formulaChars = formula.toCharArray();
 	    boolean typeSwitch = false;
 	    boolean keySwitch = false;
 	    StringBuilder type = new StringBuilder();
 	    StringBuilder keyStr = new StringBuilder();
 	    Map<String, String> map = new HashMap<>(2);
 	    for (int i = 0; i < formulaChars.length; i++) {
 		    char ch = formulaChars[i];
 		    if (ch == '{') {
 			typeSwitch = true;

 			if (StringUtil.isNotBlank(type)) {
 			    type = new StringBuilder();
 			} 
 			if (StringUtil.isNotBlank(keyStr)) {
 			    keyStr = new StringBuilder();
 			}
 			continue;
 		    }

 		    if (ch == '[') {
 			typeSwitch = false;
 			keySwitch = true;
 			continue;
 		    } else if (typeSwitch) {
 			type.append(ch);
 			continue;
 		    }

 		    if (ch == ']' && StringUtil.isNotBlank(keyStr)) {
 			    String t = type.toString();
 			    String v = keyStr.toString();
 			    if (StringUtil.isNotBlank(t) && StringUtil.isNotBlank(v)) {
 					map.put(TYPE, t);
 					map.put(VALUE, v);
 	 		    }
 			    
 			    // The map is added even when the type is blank, in which case it is empty.
 			    list.add(map);
 			    
 			    keySwitch = false;
 			    type = new StringBuilder();
 			    keyStr = new StringBuilder();
 			    map = new HashMap<>(2);
 			continue;// 把括号去掉
 		    } else if (keySwitch) {
 			keyStr.append(ch);
 		    }

 	    }
 	    return list;
     }
    
    /**
     * 解析综括号公式 {Q[1#2#3]}{S[erwe]}<br>
     * 
     * value=[1#2#3]<br>
     * value=[erwe]
     * @param formula
     * @return
     */
    public static List<String> parseformulaNew(String formula) {
    	
    	// Same scan as parseformulaTypeKey, but only the values are kept (1#2#3 and erwe in the
    	// example) and the collected type is discarded.
    	List<String> list = new ArrayList<>();
    	
 	    char[] formulaChars = formula.toCharArray();
 	    boolean typeSwitch = false;
 	    boolean keySwitch = false;
 	    StringBuilder type = new StringBuilder();
 	    StringBuilder keyStr = new StringBuilder();
 	    
 	    for (int i = 0; i < formulaChars.length; i++) {
 		    char ch = formulaChars[i];
 		    if (ch == '{') {
 			typeSwitch = true;

 			if (StringUtil.isNotBlank(type)) {
 			    type = new StringBuilder();
 			} 
 			if (StringUtil.isNotBlank(keyStr)) {
 			    keyStr = new StringBuilder();
 			}
 			continue;
 		    }

 		    if (ch == '[') {
 			typeSwitch = false;
 			keySwitch = true;
 			continue;
 		    } else if (typeSwitch) {
 			type.append(ch);
 			continue;
 		    }

 		    if (ch == ']' && StringUtil.isNotBlank(keyStr)) {
 			    list.add(keyStr.toString());
 			    
 			    keySwitch = false;
 			    type = new StringBuilder();
 			    keyStr = new StringBuilder();
 			continue;// 把括号去掉
 		    } else if (keySwitch) {
 			keyStr.append(ch);
 		    }

 	    }
 	    return list;
     }

    /**
     * 解析一个{Q[行列维#1#285691347255035904]}公式
     * @param formula
     * @return
     */
    public static Map<String, String> parseFormulaZKHnew(String formula) {
 	    // Accepts exactly one token: a '{' or '[' seen while reading the value makes it return
 	    // null, so input with a second token or nested brackets yields null.
 	    char[] formulaChars = formula.toCharArray();
 	    StringBuilder type = new StringBuilder();
 	    StringBuilder keyStr = new StringBuilder();
 	    boolean typeSwitch = false;
 	    boolean keySwitch = false;
 	    Map<String, String> map = new HashMap<>();
 	    for (int i = 0; i < formulaChars.length; i++) {
 		    char ch = formulaChars[i];
 		    // 键值内出现嵌套括号时不是单个公式
 		    if (keySwitch && (ch == '{' || 
 		    	ch == '[')) {
			 return null;
			}
 		    if (ch == '{') {
 			typeSwitch = true;
 			continue;
 		     }

 		    if (ch == '[') {
 			typeSwitch = false;
 			keySwitch = true;
 			continue;
 		    } else if (typeSwitch) {
 			type.append(ch);
 			continue;
 		    }

 		    if (ch == ']') {
 			if (StringUtil.isNotBlank(keyStr)) {
 			    String t = type.toString();
			    String v = keyStr.toString();
			    if (StringUtil.isNotBlank(t) && StringUtil.isNotBlank(v)) {
					map.put(TYPE, t);
					map.put(VALUE, v);
	 		    }
 			}
		    }
		    // Every character not consumed above is appended, including the closing ']' and '}',
		    // but the map was already filled from the text before them. For example, {Q[a#1]}
		    // gives type Q and value a#1.
		    keyStr.append(ch);
			

 	    }
 	    return map;
     }

    /**
     * 获取公式类型
     *
     * @param map
     * @return
     */
    public static String getType(Map<String, String> map) {
        return map.get(TYPE);
    }

    /**
    * 获取公式原始字符串
    *
    * @param map
    * @return
    */
   public static String getOrginalStr(Map<String, String> map) {
       return map.get(ORGINAL_STR);
   }
    /**
     * 获取公式值
     *
     * @param map
     * @return
     */
    public static String getValue(Map<String, String> map) {
        return map.get(VALUE);
    }
    /**
     * 获取内容正则表达式
     * @return
     */
    public static String getContentexp() {
    	return contentExp;
    }
}
