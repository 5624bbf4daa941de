/*
 * Maps a source entity to its temporary entity and back, and finds the source relations that apply
 * to a declaration template. All of it reads bdtaxr_source_relation through cached loads. The
 * entity mappings look only at master_slave relations and fall back to a "_tp" naming rule when
 * none matches.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SourceRelationHelper {

	private static final String TEMP_FORMAT = "%s_tp";

	public static String getTemporaryEntity(String sourceEntity) {
		QFilter q1 = new QFilter("source", "=", sourceEntity);
		// Only master_slave relations are used for the mapping. When none has this source, a name
		// such as "tax_x" becomes "tax_x_tp".
		QFilter q2 = new QFilter("relationtype", "=", "master_slave");
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bdtaxr_source_relation",
				new QFilter[] { q1, q2 });
		if (object != null) {
			return object.getString("sourcetemp");
		}
		// 否则根据规则加上临时表
		return String.format(TEMP_FORMAT, sourceEntity);
	}

	public static String getSourceEntity(String temporaryEntity) {
		QFilter q1 = new QFilter("sourcetemp", "=", temporaryEntity);
		QFilter q2 = new QFilter("relationtype", "=", "master_slave");
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bdtaxr_source_relation",
				new QFilter[] { q1, q2 });
		if (object != null) {
			return object.getString("source");
		}

		// The fallback removes every "_tp" in the name, not only a trailing one. "a_tp_b_tp"
		// therefore becomes "a_b".
		return temporaryEntity.replace("_tp", "");
	}

	/**
	 * 查询模板的来源关系
	 * @param templatetype
	 * @return
	 */
	public static Map<String, List<DynamicObject>> queryRelationsGroupByRelationType(String templatetype) {
		List<DynamicObject> relations = queryRelations(templatetype);
		// Groups relations by their relationtype value. Collectors.groupingBy throws
		// NullPointerException if any relation has a null relationtype.
		return relations.stream().collect(Collectors.groupingBy(d -> d.getString("relationtype")));
	}

	public static List<DynamicObject> queryRelations(String templatetype) {
		// applytemplates holds comma-wrapped template codes, and the pattern ",X," matches X only
		// as a whole item. For example, ",A01,B02," matches templatetype A01 but not A0.
		QFilter q1 = new QFilter("applytemplates", "like", "%," + templatetype + ",%");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bdtaxr_source_relation",
				new QFilter[] { q1 });
		return new ArrayList<>(map.values());
	}
}
