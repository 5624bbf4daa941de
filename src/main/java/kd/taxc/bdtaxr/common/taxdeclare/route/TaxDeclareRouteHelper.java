/*
 * Routes tax declaration menus and cell keys between the two-level and three-level declaration
 * models. The version stored for an app in tpo_sbmodel_route_conf decides which model is active,
 * and getCurrentShowMeta and getCurrentShowListMeta use it to pick the entity a menu should open.
 * dynMenuClick reads a menu's JSON parameters, resolves the entity through those methods and
 * passes it to openForm. openForm either reactivates an existing tab through activatePage or opens
 * a new one under the main view. convertToTwoKey and convertToThreeKey translate cell keys between
 * the two formats and throw KDBizException for input they cannot parse.
 */
package kd.taxc.bdtaxr.common.taxdeclare.route;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.upgrade.UpdConstant;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 申报配置路由，主要是根据建模路由配置，实现兼容不同申报模型的功能
 */
public class TaxDeclareRouteHelper {


    private static final String UNDERSCORE = "_";
    private static final String HASH = "#";
    private static final String TCVAT_NSRXX = "tcvat_nsrxx";
    private static final String ROUTENAME = "routename";
    private static final String ROUTETYPE = "routetype";
    private static final String CUSTOM_CAPTION = "customCaption";
    /**
     * Entity that holds one model version per tax app, read by getDeclareRouteOfApp.
     */
    public static String ROUTE_ENTITY = "tpo_sbmodel_route_conf";
    /**
     * Form id that marks a menu as routed, checked in dynMenuClick and openForm.
     */
    public static String ROUTE_FORM = "bdtaxr_dyn_route_show";
    private static String MODEL_VERSION_TWO = "2.0";
    private static String MODEL_VERSION_THREE = "3.0";
    /**
     * A two-level cell key has three segments: table#row number#field.
     */
    private static final String TWO_CELL_KEY_FORMAT = "%s#%s#%s";
    /**
     * A three-level cell key has two segments: row member#column member.
     */
    private static final String THREE_CELL_KEY_FORMAT = "%s#%s";
    /**
     * Member built as table_suffix; used for both row and column members.
     */
    private static final String MEMBER_KEY_FORMAT = "%s_%s";
    private static final String TPO_DECLARE_MAIN_TSC = "tpo_declare_main_tsc";

    /**
     * 将三级模型中的key转换成两级模型的
     * <p>
     * 三级模型的key格式为：行成员#列成员，成员格式为：表名_xh / 表名_字段；
     * 纳税人信息的key（tpo_declare_main_tsc#xxx）转换成 tcvat_nsrxx#1#xxx 的格式。
     */
    public static String convertToTwoKey(String threeCellKey) {
        if (StringUtil.isNotEmpty(threeCellKey) && threeCellKey.contains(HASH)) {

            // Taxpayer-info keys are detected by this substring anywhere in the key, not only in
            // the first segment.
            if (threeCellKey.contains(TPO_DECLARE_MAIN_TSC)) {
                String[] split = threeCellKey.split(HASH);
                if (split.length == 2) {
                    // Example: "tpo_declare_main_tsc#nsrmc" becomes "tcvat_nsrxx#1#nsrmc". The
                    // field name passes through unchanged and the row is fixed at 1.
                    return String.format(TWO_CELL_KEY_FORMAT, TCVAT_NSRXX, "1", split[1]);
                }
            } else {
                String[] split = threeCellKey.split(HASH);
                if (split.length == 2) {
                    String row = split[0];
                    String col = split[1];

                    // Splitting at the last underscore lets table names contain underscores. For
                    // example, "tcvat_main_3#tcvat_main_bqse" gives table "tcvat_main", row "3"
                    // and field "bqse", so the result is "tcvat_main#3#bqse". The table is taken
                    // only from the row member.
                    int index = row.lastIndexOf(UNDERSCORE);
                    int index1 = col.lastIndexOf(UNDERSCORE);
                    if (index > -1 && index1 > -1) {
                        String xh = row.substring(index + 1);
                        String table = row.substring(0, index);
                        String fieldName = col.substring(index1 + 1);
                        return String.format(TWO_CELL_KEY_FORMAT, table, xh, fieldName);
                    }
                }
            }

        }
        // Reached for empty keys, keys without '#', wrong segment counts, or members without an
        // underscore.
        throw new KDBizException("Parameter format is not correct, unable to transform");
    }


    /**
     * 将两级模型中的key转换成三级模型
     */
    public static String convertToThreeKey(String towCellKey) {
        if (StringUtil.isNotEmpty(towCellKey) && towCellKey.contains(HASH)) {
            //三级模型对应的行为【表名】_xh
            //三级模型对应的列为【表名】_【字段】

            if (towCellKey.contains(TCVAT_NSRXX)) {
                String[] split = towCellKey.split(HASH);
                if (split.length == 3) {
                    // Taxpayer-info field names are translated through UpdConstant.NSRXX_FIELD_MAP
                    // rather than prefixed; an unmapped field is formatted by String.format as the
                    // text "null".
                    String colMember = UpdConstant.NSRXX_FIELD_MAP.get(split[2]);
                    return String.format(THREE_CELL_KEY_FORMAT, TPO_DECLARE_MAIN_TSC, colMember);
                }
            } else {
                String[] split = towCellKey.split(HASH);
                if (split.length == 3) {
                    String table = split[0];
                    // Example: "tcvat_main#3#bqse" becomes "tcvat_main_3#tcvat_main_bqse", the
                    // inverse of the general branch of convertToTwoKey.
                    String rowMember = String.format(MEMBER_KEY_FORMAT, table, split[1]);
                    String colMember = String.format(MEMBER_KEY_FORMAT, table, split[2]);

                    return String.format(THREE_CELL_KEY_FORMAT, rowMember, colMember);
                }
            }
        }
        // Same failure cases as convertToTwoKey, except that a three-segment key is required here.
        throw new KDBizException("Parameter format is not correct, unable to transform");
    }


    /**
     * 元数据的替换，主要是为了兼容不同数据模型，让动态菜单的配置的元数据一直兼容不同模型
     */
    public static String getCurrentShowListMeta(String metaRouteName) {
        // Looks up the route enum by its constant name.
        TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.valueOf(metaRouteName);
        if (metaRouteEnum != null) {
            String appid = metaRouteEnum.getAppid();
            //如果modelversion==2.0返回两级模型对应的元数据
            //如果modelversion==3.0返回三级模型对应的元数据
            String route = getDeclareRouteOfApp(appid);
            // Only a route of "3.0" selects the three-level list entity; every other route,
            // including an app with no configuration, gets the two-level one.
            return route.equalsIgnoreCase(MODEL_VERSION_THREE) ? metaRouteEnum.getThreeListMetaEntity() : metaRouteEnum.getTwoListMetaEntity();
        } else {
            throw new KDBizException("The route of " + metaRouteName + " is not exist");
        }
    }

    /**
     * Resolves the route the same way as getCurrentShowListMeta but returns the form entity
     * instead of the list entity.
     */
    public static String getCurrentShowMeta(String metaRouteName) {
        TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.valueOf(metaRouteName);
        if (metaRouteEnum != null) {
            String appid = metaRouteEnum.getAppid();
            //如果modelversion==2.0返回两级模型对应的元数据
            //如果modelversion==3.0返回三级模型对应的元数据
            String route = getDeclareRouteOfApp(appid);
            return route.equalsIgnoreCase(MODEL_VERSION_THREE) ? metaRouteEnum.getThreeMetaEntity() : metaRouteEnum.getTwoMetaEntity();
        } else {
            throw new KDBizException("The route of " + metaRouteName + " is not exist");
        }
    }

    /**
     * Handles a dynamic menu click. Only menus whose form is ROUTE_FORM are routed; other menus,
     * or a menu that cannot be found, are ignored.
     */
    public static void dynMenuClick(String appId, String checkedNodeID, IFormView view) {
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, checkedNodeID);
        if (menu != null && ROUTE_FORM.equalsIgnoreCase(menu.getFormId())) {
            String caption = menu.getName().getLocaleValue();
            String params = menu.getParams();
            // Menu params are JSON that must hold routename and routetype.
            HashMap<String, Object> customParams = JsonUtil.fromJson(params, HashMap.class);

            String routeName = (String) customParams.get(ROUTENAME);
            String routeType = (String) customParams.get(ROUTETYPE);

            // A routetype of "form" opens the resolved form with the menu caption stored under
            // customCaption, which openForm uses as the tab caption. "list" opens a list, and any
            // other value does nothing.
            if ("form".equalsIgnoreCase(routeType)) {
                String currentShowMeta = getCurrentShowMeta(routeName);
                customParams.put(CUSTOM_CAPTION, caption);
                openForm(currentShowMeta, view, appId, caption, customParams, false, routeName);
            } else if ("list".equalsIgnoreCase(routeType)) {

                String currentShowListMeta = getCurrentShowListMeta(routeName);

                openForm(currentShowListMeta, view, appId, caption, customParams, true, routeName);
            }
        }
    }

    /**
     * Returns "3.0" only when the configured version equals it, ignoring case; any other version,
     * or no row, returns "2.0".
     */
    public static String getDeclareRouteOfApp(String appid) {
        DynamicObject object = QueryServiceHelper.queryOne(ROUTE_ENTITY, "taxappid,version", new QFilter("taxappid", "=", appid).toArray());
        if (object != null) {
            String version = object.getString("version");
            return MODEL_VERSION_THREE.equalsIgnoreCase(version) ? MODEL_VERSION_THREE : MODEL_VERSION_TWO;
        }

        // 不存在时，默认是两级模型
        return MODEL_VERSION_TWO;
    }

    /**
     * Opens or reactivates the page for a routed menu. Both page ids join an id with the main
     * view's page id, so each menu gets one tab per main view.
     */
    private static void openForm(String currentShowMeta, IFormView iFormView, String bizAppId, String caption, Map<String, Object> customParams, boolean isList, String routeName) {
        String appId;
        IFormView mainView;
        String mainPageId;
        String billPageId;
        List<AppMenuInfo> appMenuInfos = AppMetadataCache.getAppMenusInfoByAppId(bizAppId);

        // Finds the app's menu for this route by matching raw JSON text. The params must therefore
        // contain "routetype":"list" or "routetype":"form" and "routename":"<name>", written with
        // no spaces around the colon.
        Optional<AppMenuInfo> menuOptional = appMenuInfos.stream().filter(appMenuInfo -> {
            return ROUTE_FORM.equals(appMenuInfo.getFormId()) && appMenuInfo.getParams() != null && ((isList && appMenuInfo.getParams().contains("\"routetype\":\"list\"")) || (!isList && appMenuInfo.getParams().contains("\"routetype\":\"form\""))) && appMenuInfo.getParams().contains("\"routename\":\"" + routeName + "\"");
        }).findFirst();

        String menuId;
        if (menuOptional.isPresent()) {
            menuId = menuOptional.get().getId();
            appId = AppMetadataCache.getAppInfo(bizAppId).getAppId();
            mainView = iFormView.getMainView();
            String mainViewPageId = mainView.getPageId();
            //对应下面sendFormAction方法产生的formView pageId
            mainPageId = appId + mainViewPageId;
            // With menu id M and main page id P, the page id is MP. The same id is set on the new
            // page below, which lets a later click find and reuse it.
            billPageId = menuId + mainViewPageId;
            // An existing page with that id is reactivated instead of opening a second tab.
            if (null != mainView.getViewNoPlugin(billPageId)) {
                Map<String, Object> hashMap = new HashMap(4);
                hashMap.put("view", iFormView);
                hashMap.put("appname", caption);
                hashMap.put("formnumber", currentShowMeta);
                if (isList) {
                    hashMap.put("parametertype", "ListShowParameter");
                } else {
                    hashMap.put("parametertype", "FormShowParameter");
                }

                activatePage(billPageId, iFormView, hashMap);
            } else {
                if (isList) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    // Lists open in the generic bos_list form with the resolved entity as the bill
                    // form, in a new main tab under the main view's page.
                    listShowParameter.setFormId("bos_list");
                    listShowParameter.setBillFormId(currentShowMeta);
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setHasRight(true);
                    listShowParameter.setAppId(appId);

                    listShowParameter.setParentPageId(mainPageId);
                    listShowParameter.setCustomParams(customParams);
                    listShowParameter.setCustomParam("billFormId", currentShowMeta);
                    listShowParameter.setCustomParam("appid", appId);
                    listShowParameter.setCustomParam("type", "list");
                    listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    listShowParameter.setPageId(billPageId);
                    // The page is shown through the view with id mainPageId, and sendFormAction
                    // pushes the resulting actions to the client.
                    IFormView view = iFormView.getView(mainPageId);
                    view.showForm(listShowParameter);
                    iFormView.sendFormAction(view);
                } else {
                    FormShowParameter param = new FormShowParameter();
                    param.setFormId(currentShowMeta);
                    if (customParams == null) {
                        param.setCustomParams(new HashMap());
                    } else {
                        param.setCustomParams(customParams);
                    }


                    // A caption placed under customCaption by dynMenuClick becomes the tab
                    // caption.
                    if (customParams != null && customParams.get("customCaption") != null) {
                        param.setCaption((String) customParams.get("customCaption"));
                    }

                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setHasRight(true);
                    param.setAppId(appId);
                    param.setParentPageId(mainPageId);
                    param.setCustomParams(customParams);
                    param.setCustomParam("billFormId", currentShowMeta);
                    // 当前的appId而非单据formId所属的app
                    param.setCustomParam("appid", appId);
                    param.setCustomParam("type", "list");
                    // 页签Key
                    param.getOpenStyle().setTargetKey("_submaintab_");
                    param.setPageId(billPageId);

                    IFormView view = iFormView.getView(mainPageId);
                    view.showForm(param);
                    iFormView.sendFormAction(view);
                }

            }
        } else {
            // No menu matched the route name and type, so the user sees a configuration tip.
            iFormView.showTipNotification(ResManager.loadKDString("菜单参数配置错误", "TaxDeclareRouteHelper_0", "taxc-bdtaxr-common", new Object[0]));
        }

    }

    /**
     * Brings an already open page to the front, refreshing its routing parameters first.
     */
    private static void activatePage(String pageId, IFormView view, Map<String, Object> map) {
        IFormView childView = view.getViewNoPlugin(pageId);
        // The view is first fetched without plugins; pages whose service app is bos are fetched
        // again through getView.
        if (childView != null && "bos".equals(childView.getFormShowParameter().getServiceAppId())) {
            childView = view.getView(pageId);
        }

        if (childView != null) {
            // Nothing happens when the target page is the calling view itself.
            if (!view.getPageId().equalsIgnoreCase(childView.getPageId())) {
                Map<String, Object> customParameters = (Map) map.get("customparameters");
                // messageId, tabType and openPage are cleared, then restored only from a
                // customparameters entry in the map. The map that openForm builds has no such
                // entry, so on that path they are only cleared.
                childView.getFormShowParameter().getCustomParams().remove("messageId");
                childView.getFormShowParameter().getCustomParams().remove("tabType");
                childView.getFormShowParameter().getCustomParams().remove("openPage");
                if (customParameters != null) {
                    if (customParameters.get("messageId") != null) {
                        childView.getFormShowParameter().setCustomParam("messageId", customParameters.get("messageId"));
                    }

                    if (customParameters.get("tabType") != null) {
                        childView.getFormShowParameter().setCustomParam("tabType", customParameters.get("tabType"));
                    }

                    if (customParameters.get("openPage") != null) {
                        childView.getFormShowParameter().setCustomParam("openPage", customParameters.get("openPage"));
                    }
                }

                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                // Pages of the bos service app also get updateView after activate.
                if ("bos".equals(childView.getFormShowParameter().getServiceAppId())) {
                    childView.updateView();
                }

                view.sendFormAction(childView);
            }
        } else {
            // No page with that id could be fetched, so the tip asks the user to refresh and log
            // in again.
            view.showTipNotification(ResManager.loadKDString("系统已超时，请重新刷新登录!", "TaxDeclareRouteHelper_1", "taxc-bdtaxr-common", new Object[0]));
        }

    }
}
