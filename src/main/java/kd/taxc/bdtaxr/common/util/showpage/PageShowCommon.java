/*
 * Builds platform show parameters for forms, bill lists and single bills, then hands each one to
 * the given IFormView to open. Each full overload sets the target form id and the custom
 * parameters, using a new empty map when none is passed. It then sets the open style and,
 * depending on the overload, a caption, status, filter, page id, linked ids or close callback
 * before calling view.showForm. The shorter overloads only fill in defaults and delegate. When a
 * plugin is passed, a CloseCallBack built from that plugin and the page or form id sends the
 * closing page's result back to the plugin. A separate helper resolves which entity a view shows,
 * using the bill form id for list views.
 */
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class PageShowCommon {
    public static final String FORM = "Form";
    public static final String BILL = "Bill";
    public static final String BILL_LIST = "BillList";

    /**
     * Opens pageName with a close callback to plugin. Unlike the seven-argument overload, it sets
     * no operation status and no inline style.
     */
    public static void showForm(ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(pageName);
        // A null map is replaced by an empty one so the opened page always has custom parameters.
        // A given map is passed on as is, so a customCaption entry also reaches the opened page.
        if (customParams == null) {
            param.setCustomParams(new HashMap());
        } else {
            param.setCustomParams(customParams);
        }
        // The customCaption value is cast to String, so a value of any other type fails here
        // rather than being ignored.
        if (customParams != null && customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }

        param.getOpenStyle().setShowType(showType);
        // The callback is built from plugin and pageName, so the plugin receives this page's close
        // event under the page name.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, pageName);
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    public static void showForm(ShowType showType, StyleCss styleCss, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        // Defaults the status to ADDNEW, so a form opened this way starts as a new entry.
        showForm(OperationStatus.ADDNEW, showType, styleCss, pageName, view, customParams, plugin);
    }

    public static void showForm(OperationStatus operationStatus, ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        // Passes a null style, which makes the inline style step below a no-op.
        showForm(operationStatus, showType, null, pageName, view, customParams, plugin);
    }

    public static void showForm(OperationStatus operationStatus, ShowType showType, StyleCss styleCss, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(pageName);
        if (customParams == null) {
            param.setCustomParams(new HashMap<>());
        } else {
            param.setCustomParams(customParams);
        }
        if (customParams != null && customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(showType);
        // The inline CSS is applied only to modal opens. A styleCss passed with any other show
        // type is ignored.
        if (showType == ShowType.Modal && styleCss != null) {
            param.getOpenStyle().setInlineStyleCss(styleCss);
        }

        CloseCallBack closeCallBack = new CloseCallBack(plugin, pageName);
        param.setCloseCallBack(closeCallBack);

        param.setStatus(operationStatus);

        view.showForm(param);
    }

    /**
     * Embeds pageName inside the current view's container control named targetKey. No caption or
     * close callback is set here.
     */
    public static void showForm(String targetKey, String pageName, IFormView view, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(pageName);
        if (customParams == null) {
            param.setCustomParams(new HashMap());
        } else {
            param.setCustomParams(customParams);
        }

        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(targetKey);

        view.showForm(param);
    }

    /**
     * Same as the titled overload with no title, so the list keeps its default caption.
     */
    public static String showBillList(ShowType showType, String pageName, IFormView view, Map<String, Object> customParams) {
        return showBillList(showType, pageName, view, customParams, null);
    }

    public static String showBillList(ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, String title) {
        // Uses "bos_list" as the list page that wraps the bill form pageName.
        return showBillList("bos_list", showType, pageName, view, customParams, title);
    }

    /**
     * formId is the list page form and pageName is the bill form whose records it lists. Returns
     * the page id so the caller can find the opened list later.
     */
    public static String showBillList(String formId, ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, String title) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId(formId);
        if (customParams == null) {
            listShowParameter.setCustomParams(new HashMap<>());
        } else {
            listShowParameter.setCustomParams(customParams);
        }
        listShowParameter.getOpenStyle().setShowType(showType);
        if (title != null) {
            listShowParameter.setCaption(title);
        }
        view.showForm(listShowParameter);

        // The page id is read only after showForm, so the caller receives the id of the list that
        // was actually opened.
        return listShowParameter.getPageId();
    }

    /**
     * Chosen over the ShowType overload only by the type of its first argument. It embeds the list
     * into the container named targetKey and returns the list's page id.
     */
    public static String showBillList(String targetKey, String pageName, IFormView view, Map<String, Object> customParams) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        if (customParams == null) {
            listShowParameter.setCustomParams(new HashMap());
        } else {
            listShowParameter.setCustomParams(customParams);
        }

        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);

        view.showForm(listShowParameter);

        return listShowParameter.getPageId();
    }

    public static void showBillList(ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, String title, QFilter filter) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        if (customParams == null) {
            listShowParameter.setCustomParams(new HashMap());
        } else {
            listShowParameter.setCustomParams(customParams);
        }
        // The filter is added to the list's query filters so only matching rows appear. With a
        // null filter the list is unfiltered.
        if (filter != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
        listShowParameter.getOpenStyle().setShowType(showType);
        if (title != null) {
            listShowParameter.setCaption(title);
        }

        view.showForm(listShowParameter);
    }

    /**
     * A non-null pagetId fixes the page id of the opened list. A non-null link collection makes
     * the list show the linked records by primary key. This overload returns nothing.
     */
    public static void showBillList(ShowType showType, String pageName,String pagetId, IFormView view, Map<String, Object> customParams, LinkQueryPkIdCollection linkQueryPkIdCollection) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        if (null != pagetId){
            listShowParameter.setPageId(pagetId);
        }
        if (customParams == null) {
            listShowParameter.setCustomParams(new HashMap());
        } else {
            listShowParameter.setCustomParams(customParams);
        }
        if (null != linkQueryPkIdCollection){
            listShowParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        }
        listShowParameter.getOpenStyle().setShowType(showType);

        view.showForm(listShowParameter);
    }


    /**
     * Converts the BillOperationStatus to an OperationStatus by its numeric value, so status must
     * not be null.
     */
    @Deprecated
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> customParams, BillOperationStatus status) {
        showBill(showType, formId, pkId, view, customParams, OperationStatus.forValue(status.getValue()), null);
    }

    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> customParams, OperationStatus status) {
        showBill(showType, formId, pkId, view, customParams, status, null);
    }

    public static void showBill(ShowType showType, String pageName, Object pkId, IFormView view, Map<String, Object> customParams) {
        // Defaults to VIEW, so the bill opens for viewing.
        showBill(showType, pageName, pkId, view, customParams, OperationStatus.VIEW, null);
    }

    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> customParams, OperationStatus status, IFormPlugin plugin) {
        BillShowParameter billShowParameter = new BillShowParameter();
        if (customParams == null) {
            billShowParameter.setCustomParams(new HashMap<>());
        } else {
            billShowParameter.setCustomParams(customParams);
        }
        // With a null pkId no record id is set, which suits an ADDNEW open.
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
        }
        billShowParameter.setStatus(status);
        billShowParameter.setFormId(formId);
        // A close callback is registered only when a plugin is given. It is built from formId
        // because this method has no separate page name.
        if (plugin != null) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
            billShowParameter.setCloseCallBack(closeCallBack);
        }
        billShowParameter.getOpenStyle().setShowType(showType);
        view.showForm(billShowParameter);
    }

    /**
     * 根据view获取当前页面的entityId
     *
     * @param view
     * @return
     */
    public static String getMetadataNumberByView(IFormView view) {
        // Returns an empty string, not null, when view is null.
        String formId = "";
        if (view != null) {
            formId = view.getEntityId();
            // For a list view, the bill form id replaces the entity id, so callers get the entity
            // whose records are listed.
            if (view instanceof ListView) {
                formId = ((ListView) view).getBillFormId();
            }
        }
        return formId;
    }
}
