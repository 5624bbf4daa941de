// Stand-in for the Kingdee platform's EntityTypeUtil: the filter columns of an entity: its fields and its entries'
// fields (a base-data field as its number and name, a combo as an enum with its items), with their compare types.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            String prefix = entity == type ? "" : "单据体.";
            for (IDataEntityProperty p : entity.getFields().values()) {
                String caption = prefix + caption(p);
                if (p instanceof BasedataProp) {
                    columns.add(column(p.getName() + ".number", caption + ".编码", "basedata", entity.getName(), CompareTypeDto.Type.values()));
                    columns.add(column(p.getName() + ".name", caption + ".名称", "basedata", entity.getName(), CompareTypeDto.Type.values()));
                } else if (p instanceof ComboProp) {
                    Map<String, Object> c = column(p.getName(), caption, "enum", entity.getName(), CompareTypeDto.Type.COMBO_EQUAL,
                            CompareTypeDto.Type.NOT_EQUAL, CompareTypeDto.Type.IN, CompareTypeDto.Type.NOT_IN);
                    c.put("items", new ArrayList<>(((ComboProp) p).getComboItems()));
                    columns.add(c);
                } else {
                    String kind = p instanceof DecimalProp || p instanceof LongProp ? "number" : p instanceof DateTimeProp ? "date"
                            : p instanceof BooleanProp ? "boolean" : "text";
                    columns.add(column(p.getName(), caption, kind, entity.getName(), "text".equals(kind) ? CompareTypeDto.Type.values()
                            : new CompareTypeDto.Type[]{CompareTypeDto.Type.EQUAL, CompareTypeDto.Type.NOT_EQUAL, CompareTypeDto.Type.IN, CompareTypeDto.Type.NOT_IN}));
                }
            }
        }
        return columns;
    }

    private static String caption(IDataEntityProperty p) {
        if (p instanceof DynamicProperty && ((DynamicProperty) p).getDisplayName() != null && ((DynamicProperty) p).getDisplayName().toString() != null) {
            return ((DynamicProperty) p).getDisplayName().toString();
        }
        return p.getName();
    }

    private static Map<String, Object> column(String fieldName, String caption, String type, String entryEntity, CompareTypeDto.Type... compareTypes) {
        Map<String, Object> c = new HashMap<>();
        c.put("fieldName", fieldName);
        c.put("fieldCaption", caption);
        c.put("type", type);
        c.put("entryEntity", entryEntity);
        c.put("compareTypes", Arrays.stream(compareTypes).filter(t -> t != CompareTypeDto.Type.COMBO_EQUAL || "enum".equals(type))
                .map(CompareTypeDto.Type::toDto).collect(Collectors.toList()));
        return c;
    }
}
