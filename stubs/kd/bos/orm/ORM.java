// Stand-in for the Kingdee platform's ORM: a query on the store under a query hint (the language asked for; the
// store keeps one text per field, so every language reads the same values).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    private final Hint hint = new Hint();

    public static ORM create() {
        return new ORM();
    }

    public Hint hint() {
        return hint;
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    public static class Hint {

        private Lang lang;

        public void setLang(Lang lang) {
            this.lang = lang;
        }
    }
}
