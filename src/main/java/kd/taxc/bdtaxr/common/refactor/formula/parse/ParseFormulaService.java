/*
 * Collects a template's calculation formulas into a map keyed by formula key, expands them for the
 * configured dynamic rows, and sorts the reference tokens in each formula into per-type maps (S,
 * C, R, M, CP, Q) that callers read through the getters. parse() loads the formulas by tmpId and
 * parse(Map) takes them from the caller. Both go through resolveFormulas, which uses parseFormula
 * to group the formulas and DynamicRowService to generate row-specific copies. Each result is then
 * passed to parse(FormulaVo), which tokenizes it with ParseUtils and calls classFormula. The type
 * maps are never cleared, so repeated parse calls on one instance add to the earlier results.
 */
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class ParseFormulaService {
	
	private static Log logger = LogFactory.getLog(ParseFormulaService.class);
	
	// 全部公式对象
	private Map<String, FormulaVo> formulas = new HashMap<>();
	
	// 表内其它行公式引用公式 sformula[aa#1][bb] sum(sformula[aa#1,cc#2,dd#3,ee#4])
	// dd算的是 按dd取和，sformula为固定行公式
	private Map<String, String> sformulas = new HashMap<>();
	
	// 表内关联集团参数公式 C[aa][#bb]
	private Map<String, String> cformulas = new HashMap<String, String>();
	
	// 表间关联其它表参数公式 R[aa][#bb][cc_dd]
	private Map<String, String> rformulas = new HashMap<String, String>();
	
	// 跨表其它表参数公式 M[aa][#bb][cc_dd][$hh]
	private Map<String, String> mformulas = new HashMap<String, String>();
	
	// 表内关联其它期间公式 CP[aa][#bb]
	private Map<String, String> cpformulas = new HashMap<String, String>();
	
	// 行列公式 Q[aa#1#bb]
	private Map<String, Map<String, String>> qformulas = new HashMap<String, Map<String, String>>();
	
	
	/**
	 * Template id handed to QueryFormulaService by parse(); the other entry points do not read it.
	 */
	private  Long tmpId;
	
	/**
	 * Dynamic row configuration. When it is null or empty, resolveFormulas skips row expansion,
	 * and when it is null it also skips pruning keys for empty rows.
	 */
	private List<DynamicRowModel> dynList;
	
	/**
	 * Leaves tmpId and dynList null, so parse() queries with a null id and no dynamic-row
	 * expansion takes place.
	 */
	public ParseFormulaService() {
		
	}
	


	public ParseFormulaService(Long tmpId, List<DynamicRowModel> dynList) {
		super();
		this.tmpId = tmpId;
		this.dynList = dynList;
	}


	/**
	 * 模板计算公式解析
	 */
	public void parse() {
		// Replaces any map set earlier, including entries added by parseFormulas.
		formulas = QueryFormulaService.queryDBFormulaById(tmpId);
		if(null == formulas) {
			formulas = new HashMap<>();
		}
		//生成动态计算公式
		formulas = generateDynFormula(formulas, dynList);
		// Each resolved formula is tokenized, and its references are added to the type maps under
		// its own formula key.
		for (Entry<String, FormulaVo> formula : formulas.entrySet()) {
			parse(formula.getValue());
		}
	}
	
	/**
	 * 模板计算公式解析
	 */
	public void parse(Map<String, FormulaVo> dbCalFormulas) {
		// The caller's map is used as is, so resolveFormulas may add and remove entries in it
		// before returning a possibly new map.
		formulas = dbCalFormulas;
		if(null == formulas) {
			formulas = new HashMap<>();
		}
		//生成动态计算公式
		formulas = generateDynFormula(formulas, dynList);
		for (Entry<String, FormulaVo> formula : formulas.entrySet()) {
			parse(formula.getValue());
		}
	}

	/**
	 * 跟据配置信息生成动态行公式保存到集合中
	 * @param formulas
	 * @param dynList
	 * @return
	 */
	public Map<String, FormulaVo> generateDynFormula(Map<String, FormulaVo> formulas,List<DynamicRowModel> dynList) {
		// Passes no request model, so custom dynamic-row formulas are generated with a null
		// request.
		return resolveFormulas(formulas,null,dynList);
	}
	
	/**
	 * 跟据配置信息生成动态行公式保存到集合中
	 * @param formulas
	 * @param dynList
	 * @return
	 */
	public Map<String, FormulaVo> generateDynFormula(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel,List<DynamicRowModel> dynList) {
		return resolveFormulas(formulas,requestModel,dynList);
	}

	private Map<String, FormulaVo> resolveFormulas(Map<String, FormulaVo> formulas,DeclareRequestModel requestModel,List<DynamicRowModel> dynList) {
		// Start time for the duration log, which is written only on the non-empty path.
		long time = System.currentTimeMillis();
		if (dynList != null && dynList.size() > 0) {
			// 2.解析公式
			Map<String, Map<String, FormulaVo>> formulaMap = parseFormula(formulas, dynList);
			// 3.生成动态行
			// 3.1解析普通合计公式
			Map<String, FormulaVo> sum = DynamicRowService.sumFormula(formulaMap.get("sum"), dynList);
			// Generated formulas overwrite any entry with the same key.
			formulas.putAll(sum);
			// 3.2解析自定义公式
			Map<String, FormulaVo> customFormula = formulaMap.get("dynRowCustomFormula");
			Map<String, FormulaVo> dynRowCustomFormulas = DynamicRowService.getCustomFormulas(customFormula,requestModel,dynList);
			if(formulas != null && customFormula != null) {
				// The custom templates are removed so that only the row-specific instances
				// generated from them remain.
				for(String key : customFormula.keySet()) {
					formulas.remove(key);
				}
			}
			formulas.putAll(dynRowCustomFormulas);
			// 3.3解析动态序号公式
			Map<String, FormulaVo> seqMap = DynamicRowService.seqFormula(formulaMap.get("seq"),dynList);
			formulas.putAll(seqMap);
			// 3.4 解析动态复制行
			Map<String, FormulaVo> copyMap = DynamicRowService.copyFormula(formulaMap.get("copy"),dynList);
			formulas.putAll(copyMap);
		}
		if(dynList != null && formulas != null) {
			// Dynamic rows with an empty row list, grouped by row number, mark row-based keys to
			// drop. A key like aa#3 has the prefix aa (the text before the last '#'), and if row
			// aa has no rows the key is removed.
			Map<String, List<DynamicRowModel>> nulldynlisMap = dynList.stream().filter(row -> {return EmptyCheckUtils.isEmpty(row.getRowList());}).collect(Collectors.groupingBy(row -> row.getDynRowNo()));
			List<String> list = formulas.keySet().stream().filter(key -> key.contains("#") && nulldynlisMap.containsKey(key.substring(0,key.lastIndexOf("#")))).collect(Collectors.toList());
			// Keys are gathered into a list before removal, so the map is not modified while its
			// own key set is being streamed.
			list.forEach(key -> formulas.remove(key));
		}
		
		
		// Custom-prefixed formulas are split off again and replaced by their generated instances;
		// this includes any from the input when dynList was empty. Entries with a blank key or a
		// null formula also land in the custom group.
		if(formulas != null && !formulas.isEmpty()){
			Map<String, FormulaVo> normalFormulas = new HashMap<>(formulas.size());
			Map<String, FormulaVo> customFormulas = new HashMap<>(16);
			for(Entry<String, FormulaVo> entry:formulas.entrySet()){
				String key = entry.getKey();
				FormulaVo formulaVo = entry.getValue();
				if(StringUtil.isNotBlank(key) && formulaVo.getFormula() != null && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]")) {
					normalFormulas.put(key, formulaVo);
				} else {
					customFormulas.put(key, formulaVo);
				}
			}
			if(!customFormulas.isEmpty()){
				Map<String, FormulaVo> dynRowCustomFormulas = DynamicRowService.getCustomFormulas(customFormulas,requestModel,dynList);
				normalFormulas.putAll(dynRowCustomFormulas);
			}

			logger.info("动态生成公式时间:" + (System.currentTimeMillis() - time));
			// A new map is returned here; a null or empty input is returned unchanged below.
			return normalFormulas;
		}
		
		return formulas;
	}

	/**
	 * 解析公式
	 * @param formulas
	 * @param dynList
	 * @return
	 */
	private Map<String, Map<String, FormulaVo>> parseFormula(Map<String, FormulaVo> formulas,
			List<DynamicRowModel> dynList) {
		// The result keys sum, seq, copy and dynRowCustomFormula are the names resolveFormulas
		// reads back.
		Map<String, Map<String, FormulaVo>> result = new HashMap<>();
		Map<String, FormulaVo> sumFormulas = new HashMap<>();
		Map<String, FormulaVo> seqFormulas = new HashMap<>();
		Map<String, FormulaVo> copyFormulas = new HashMap<>();
		Map<String, FormulaVo> dynRowCustomFormulas = new HashMap<>();
		Iterator<Entry<String, FormulaVo>> it = formulas.entrySet().iterator();
		List<String> formulaList= new ArrayList<String>();
		while (it.hasNext()) {
			Entry<String, FormulaVo> entry = it.next();
			String key = entry.getKey();
			FormulaVo formulaVo = entry.getValue();
			try {
				// The first pass marks non-custom formulas whose key isDelKey reports. Any
				// exception, such as one from a null FormulaVo, is logged with the offending value
				// and rethrown.
				if(StringUtil.isNotBlank(key) && formulaVo.getFormula() != null && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]") && DynamicRowService.isDelKey(dynList,key)) 
				{
					formulaList.add(key);
				}
			} catch (Exception e) {
				logger.error("公式存在异常数据{}",formulaVo == null ? null:formulaVo.toString());
				
				throw e;
			}
			
		}
		// Deletion waits until iteration ends, since removing from the map inside the entry-set
		// loop would make the iterator throw ConcurrentModificationException.
		for (String key : formulaList) 
		{
			formulas.remove(key);
		}
		Iterator<Entry<String, FormulaVo>> its = formulas.entrySet().iterator();
		while (its.hasNext()) {
			Entry<String, FormulaVo> entry = its.next();
			String key = entry.getKey();
			FormulaVo formulaVo = entry.getValue();
			String formula = formulaVo.getFormula();
			if(StringUtil.isNotBlank(key) && formula != null) {
				// 然后分出sum和seq及copy公式，seq是序号公式，copy是复制行填列公式
				// 1. 解析普通合计公式
				if (FormulaUtils.isSumFormula(StringUtil.formatStringNoBlank(formula))) {
					sumFormulas.put(key, formulaVo);
				} else {
					// 2.解析动态序号公式
					if (formula.trim().startsWith("seq")) {
						seqFormulas.put(key, formulaVo);
					}else if(formula.trim().startsWith("{[DynRowCustomFormula]")) {
						// 4.解析自定义公式
						dynRowCustomFormulas.put(key, formulaVo);
					}else {
						// 3.解析动态复制行
						DynamicRowModel dynRow = DynamicRowService.matchDyn(dynList, key);
						if (dynRow != null) {
							copyFormulas.put(key, formulaVo);
						}
					}
				}
			}
		}
		result.put("sum", sumFormulas);
		result.put("seq", seqFormulas);
		result.put("copy", copyFormulas);
		result.put("dynRowCustomFormula", dynRowCustomFormulas);
		return result;
	}


	public void parse(FormulaVo formulaVo) {
		// A formula with empty text contributes no references.
		if(StringUtils.isEmpty(formulaVo.getFormula())) {
			return;
		}
		
		// The first call tokenizes the formula and caches the parsed maps on the FormulaVo. Later
		// calls classify from that cache without running the regexes again.
		if(!formulaVo.isParsed()) {
			List<Map<String, String>> parseInfos = new ArrayList<>(16);
			List<String> list = ParseUtils.parseformula(formulaVo.getFormula());
			for (String formula : list) {
				Map<String, String> map = ParseUtils.parseFormulaZKH(formula);
				String value = ParseUtils.getValue(map);
				String type = ParseUtils.getType(map);
				
				// A token with an empty type falls through to classFormula's default and is
				// ignored.
				classFormula(formulaVo.getFormulaKey(), type, value);
				
				parseInfos.add(map);
			}
			formulaVo.setParsed(true);
			formulaVo.setParseInfos(parseInfos);
		}else {
			for (Map<String, String> parseInfo : formulaVo.getParseInfos()) {
				String value = ParseUtils.getValue(parseInfo);
				String type = ParseUtils.getType(parseInfo);
				
				classFormula(formulaVo.getFormulaKey(), type, value);
			}
		}

		
	}
	
	/**
	 * Caches parse results on the FormulaVo like parse(FormulaVo) but classifies nothing, so it
	 * needs no instance state.
	 */
	public static void parseDetail(FormulaVo formulaVo) {
		if(StringUtils.isEmpty(formulaVo.getFormula())) {
			return;
		}
		
		if(!formulaVo.isParsed()) {
			List<Map<String, String>> parseInfos = new ArrayList<>(4);
			List<String> list = ParseUtils.parseformula(formulaVo.getFormula());
			for (String formula : list) {
				Map<String, String> map = ParseUtils.parseFormulaZKH(formula);
				parseInfos.add(map);
			}
			formulaVo.setParsed(true);
			formulaVo.setParseInfos(parseInfos);
		}
		
	}
	
	/**
	 * Registers the formula under key in formulas and classifies its references. Unlike
	 * parse(FormulaVo), it neither reads nor sets the parsed flag.
	 */
	public void parseFormulas(String key,FormulaVo formulaVo) {
		if(formulaVo == null) {
			return;
		}
		formulaVo.setFormulaKey(key);
		if(StringUtils.isEmpty(formulaVo.getFormula())) {
			return;
		}
		List<String> list = ParseUtils.parseformula(formulaVo.getFormula());
		List<Map<String, String>> formulaList=new ArrayList<Map<String,String>>(1);
		for (String formula : list) {
			Map<String, String> map = ParseUtils.parseFormulaZKH(formula);
			formulaList.add(map);
			String value = ParseUtils.getValue(map);
			String type = ParseUtils.getType(map);
			classFormula(key, type, value);
			// Runs once per token, so a formula with no tokens is not added to formulas.
			formulas.put(key, formulaVo);
		}
		// Results go to formulaParseList, not parseInfos, so a later parse(FormulaVo) still
		// tokenizes from scratch.
		formulaVo.setFormulaParseList(formulaList);
		
	}
	
	/**
	 * S, R and CP references are keyed by their own value, so duplicates across formulas collapse
	 * to one entry. C is keyed by the owning formula key, so a later C reference in the same
	 * formula replaces the earlier one.
	 */
	private void classFormula(String key,String type,String value) {
		switch (type) {
		case "S":
			sformulas.put(value, value);
			break;
		case "C":
			cformulas.put(key, value);
			break;
		case "R":
			rformulas.put(value, value);
			break;
		case "M":
			// M values are keyed by the hash StringUtil.hashFormulaStr gives for them.
			String md5 = StringUtil.hashFormulaStr(value);
			mformulas.put(md5, value);
			break;
		case "CP":
			cpformulas.put(value, value);
			break;
		case "Q":
			// Q works as a reverse index from each referenced value to the formula keys that use
			// it, stored as key-to-key entries. For example, k1 and k2 both referencing a#1#b give
			// a#1#b -> {k1=k1, k2=k2}.
			Map<String, String> temp = qformulas.get(value);
			if (null == temp) {
				temp = new HashMap<String, String>();
				qformulas.put(value, temp);
			}
			temp.put(key, key);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * The getters return the live maps, so changes made by callers affect this instance.
	 */
	public Map<String, FormulaVo> getFormulas() {
		return formulas;
	}

	public void setFormulas(Map<String, FormulaVo> formulas) {
		this.formulas = formulas;
	}

	public Map<String, String> getSformulas() {
		return sformulas;
	}

	public Map<String, String> getMformulas() {
		return mformulas;
	}

	public Map<String, String> getCpformulas() {
		return cpformulas;
	}

	public Map<String, String> getCformulas() {
		return cformulas;
	}

	public Map<String, String> getRformulas() {
		return rformulas;
	}

	public Map<String, Map<String, String>> getQformulas() {
		return qformulas;
	}

	
	
}
