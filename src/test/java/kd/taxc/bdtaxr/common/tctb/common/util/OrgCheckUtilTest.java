/*
 * Checks OrgCheckUtil's organisation checks against orgs built by the Orgs helper and a permission
 * grant for the current user. Org 100 is enabled with zzs on and qysds off, org 200 is enabled but
 * not granted, and org 300 is granted but disabled. Each check returns true when it blocks and
 * adds an error to the view, so message lists grow in call order.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import static kd.taxc.bdtaxr.common.testdata.Orgs.form;
import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Permissions;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class OrgCheckUtilTest {

    private FormView view;

    @Before
    public void setUp() {
        Store.clear();
        org(100L, "深圳分公司", "1", true, "zzs", "1", "qysds", "0");
        org(200L, "广州分公司", "1", true, "zzs", "1");
        org(300L, "停用公司", "0", true, "zzs", "1");
        // Permissions persist beyond one test, so tearDown clears them.
        Permissions.grant(RequestContext.get().getCurrUserId(), Arrays.asList(100L, 300L));
        view = form("tcvat_declare_home", "tcvat");
    }

    @After
    public void tearDown() {
        Permissions.clear();
    }

    @Test
    public void checkStopsAtTheLicence() {
        // The licence check blocks here, and no later check adds a message.
        assertTrue(OrgCheckUtil.check(view, "100", "tcvat", "zzs"));
        assertEquals(Collections.singletonList("error: 组织未激活tcvat应用许可，请联系管理员。"), view.getMessages());
    }

    @Test
    public void behindTheLicenceAnEnabledTaxpayerWithItsCategoryPasses() {
        // A passing check returns false and adds no message.
        assertFalse(OrgCheckUtil.withoutLicenseCheck(view, "100", "tcvat", "zzs"));
        assertTrue(view.getMessages().isEmpty());

        // Org 200 fails on permission, 300 on being disabled, and 100 on its qysds category, in
        // that order.
        assertTrue(OrgCheckUtil.withoutLicenseCheck(view, "200", "tcvat", "zzs"));
        assertTrue(OrgCheckUtil.withoutLicenseCheck(view, "300", "tcvat", "zzs"));
        assertTrue(OrgCheckUtil.withoutLicenseCheck(view, "100", "tccit", "qysds"));
        assertEquals(Arrays.asList("error: 当前用户无组织“广州分公司”的操作权限，如需操作,请联系管理员进行用户授权。",
                "error: 税务组织“停用公司”未启用，无法执行当前操作。",
                "error: “深圳分公司”组织企业所得税税种尚未启用。"), view.getMessages());
    }

    @Test
    public void defaultOrgIsTheCurrentOrTheFirstEnabledPermittedOrg() {
        // The current org 100 is kept when it is permitted and enabled. For unknown org 999 the
        // first enabled entry in the list wins, skipping disabled 300. With only 300 available the
        // result is null and an error is shown.
        assertEquals(Long.valueOf(100L), OrgCheckUtil.setDefaultOrg(view, 100L, Arrays.asList(300L, 100L)));
        assertEquals(Long.valueOf(100L), OrgCheckUtil.setDefaultOrg(view, 999L, Arrays.asList(300L, 100L)));
        assertNull(OrgCheckUtil.setDefaultOrg(view, 999L, Collections.singletonList(300L)));
        assertEquals(Collections.singletonList("error: 未找到可用的税务组织。"), view.getMessages());
    }

    @Test
    public void zeroDeclareAndDraftServiceNeedTheirLicence() {
        // Both licence checks block, adding the app licence message and then the draft service
        // licence message.
        assertTrue(OrgCheckUtil.zeroDeclareCheck(view, "100", "tcvat", "zzs"));
        assertTrue(OrgCheckUtil.draftLicenseCheck(view, "100", "tcvat", "zzs"));
        assertEquals(Arrays.asList("error: 组织未激活tcvat应用许可，请联系管理员。", "error: 未购买tcdrs服务许可，请联系管理员。"),
                view.getMessages());
    }
}
