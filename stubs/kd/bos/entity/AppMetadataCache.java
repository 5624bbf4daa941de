// Stand-in for the Kingdee platform's AppMetadataCache: apps and their menus, read from the store
// (bos_devportal_bizapp: id, number; bos_devportal_appmenu: id, bizapp (app number), name, formid, params).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> apps = Store.find("bos_devportal_bizapp", new QFilter("number", "=", appNumber));
        return apps.isEmpty() ? null : new AppInfo(apps.get(0).getString("id"), appNumber);
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appNumber) {
        List<AppMenuInfo> menus = new ArrayList<>();
        for (DynamicObject row : Store.find("bos_devportal_appmenu", new QFilter("bizapp", "=", appNumber))) {
            menus.add(new AppMenuInfo(row.getString("id"), new LocaleString(row.getString("name")),
                    row.getString("formid"), row.getString("params")));
        }
        return menus;
    }

    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        for (AppMenuInfo menu : getAppMenusInfoByAppId(appNumber)) {
            if (menu.getId().equals(menuId)) {
                return menu;
            }
        }
        return null;
    }
}
