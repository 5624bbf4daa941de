/*
 * Calls services of the tpo app in the taxc cloud through DispatchServiceHelper. The invoke
 * methods hand back a TaxResult: a TaxResult reply passes through, and any other reply is wrapped
 * as its data. The object variants read the reply data as primary keys and turn them into records,
 * by query or by full load, keeping the service's message; a failed result comes back unchanged.
 * getResultData unwraps a result and throws KDBizException with its message on failure.
 */
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 调用税务云申报应用（tpo）服务的工具：服务返回 TaxResult；带对象的调用中服务返回主键（单个或列表），
 * 再按给定实体与字段查询（query）或加载（load）成数据对象。
 */
public class ServiceInvokeUtils {

    private static final String CLOUD_TAXC = "taxc";
    private static final String APP_TPO = "tpo";

    /**
     * 调用 tpo 服务，返回服务的结果（dataClass 为结果数据的类型）
     */
    public static <T> TaxResult<T> invokeTaxcTpoCalculateService(Class<?> dataClass, String serviceName, String methodName, Object[] args) {
        // T comes from the caller's assignment and the data is cast unchecked, so a wrong type
        // only fails where the caller reads the data.
        return invoke(serviceName, methodName, args);
    }

    /**
     * 调用 tpo 服务得到主键，按字段与排序查询出对象：主键为列表时返回对象列表，否则返回单个对象
     */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTpoServiceWithObjQuery(String entity, String selectFields, String serviceName,
                                                                    String methodName, String orderBy, Object[] args) {
        TaxResult<Object> result = invoke(serviceName, methodName, args);
        if (!result.isSuccess()) {
            // A failed call returns the service's own result, message and data untouched.
            return (TaxResult<T>) (TaxResult<?>) result;
        }
        Object pks = result.getData();
        // Keys that isEmptyPk judges empty skip the query and give an empty collection.
        DynamicObjectCollection rows = isEmptyPk(pks) ? new DynamicObjectCollection()
                : QueryServiceHelper.query(entity, selectFields, new QFilter[]{new QFilter("id", "in", pks)}, orderBy);
        // The shape follows the keys. A key collection gives a list: keys [1, 2] give their
        // matching rows in orderBy order. A single key gives its row, or null when none matches.
        Object data = pks instanceof Collection ? new ArrayList<DynamicObject>(rows) : (rows.isEmpty() ? null : rows.get(0));
        TaxResult<T> out = new TaxResult<>((T) data);
        out.setMessage(result.getMessage());
        return out;
    }

    /**
     * 调用 tpo 服务得到主键，按字段加载出完整对象：主键为列表时返回对象列表，否则返回单个对象
     */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTpoServiceWithObj(String entity, String selectFields, String serviceName,
                                                               String methodName, Object[] args) {
        TaxResult<Object> result = invoke(serviceName, methodName, args);
        if (!result.isSuccess()) {
            return (TaxResult<T>) (TaxResult<?>) result;
        }
        Object pks = result.getData();
        DynamicObject[] objs = isEmptyPk(pks) ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(entity, selectFields, new QFilter[]{new QFilter("id", "in", pks)});
        // Copied into an ArrayList so the returned list can be added to, unlike the fixed-size
        // Arrays.asList view.
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(objs));
        Object data = pks instanceof Collection ? list : (list.isEmpty() ? null : list.get(0));
        TaxResult<T> out = new TaxResult<>((T) data);
        out.setMessage(result.getMessage());
        return out;
    }

    /**
     * 取服务结果的数据，调用失败时抛出其提示信息
     */
    public static <T> T getResultData(TaxResult<T> result) {
        // A null result gives null rather than an exception.
        if (result == null) {
            return null;
        }
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result.getData();
    }

    @SuppressWarnings("unchecked")
    private static <T> TaxResult<T> invoke(String serviceName, String methodName, Object[] args) {
        Object r = DispatchServiceHelper.invokeBizService(CLOUD_TAXC, APP_TPO, serviceName, methodName, args);
        return r instanceof TaxResult ? (TaxResult<T>) r : new TaxResult<>((T) r);
    }

    private static boolean isEmptyPk(Object pks) {
        // Empty keys are null, "", any value whose text is "0" (such as 0L), or an empty
        // collection.
        return pks == null || "".equals(pks) || "0".equals(pks.toString())
                || pks instanceof Collection && ((Collection<?>) pks).isEmpty();
    }
}
