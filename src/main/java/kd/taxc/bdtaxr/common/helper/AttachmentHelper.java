/*
 * Handles attachments on draft forms: which apps get an attachment panel, whether a user may act
 * on attachments for an org, and copying the panel's file list into a draft's attachment field.
 * updateAttachmentField walks the panel entries, reuses a bd_attachment record found by uid or
 * creates one through newAttachment, and adds a field row pointing at it. newAttachment moves a
 * temp upload into the attachment file service before it saves the record. Only the attachment
 * collection is changed, so the caller still has to save the draft that owns it.
 */
package kd.taxc.bdtaxr.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 底稿附件：哪些应用的底稿带附件面板、附件操作权限、面板文件存入附件表并写回底稿的附件字段
 */
public class AttachmentHelper {

    /**
     * Attachment records are looked up by uid and created in this entity.
     */
    private static final String ATTACHMENT = "bd_attachment";

    /** 底稿带附件面板的应用 */
    private static final List<String> DRAFT_ATTACHMENT_APPS = Arrays.asList("tcvat", "tccit", "tcct", "tpo");

    /** 组织视图：税务组织 */
    private static final String ORG_VIEW_TYPE = "10";

    private AttachmentHelper() {
    }

    public static boolean isDraftAttachmentType(String appId) {
        return DRAFT_ATTACHMENT_APPS.contains(appId);
    }

    /**
     * 用户在组织上是否有该权限项：有为"1"，无为"0"
     */
    public static String queryPermissionByOrg(String permItemId, Long userId, Long orgId, String appId, String formId) {
        // Fetches all orgs the user holds the permission item on for the given app and form, in
        // the tax org view.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, ORG_VIEW_TYPE, appId, formId, permItemId);
        // Returns 1 if the user has permission on every org or on orgId in particular, otherwise
        // 0.
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? "1" : "0";
    }

    /**
     * 面板上的文件存入附件表（新上传的临时文件转存到附件文件服务），底稿的附件字段改为面板上的文件
     */
    public static void updateAttachmentField(List<Map<String, Object>> attachmentData, DynamicObjectCollection attachmentFields,
                                             String appId, String entity, long pkId) {
        // Clears the field first so that it ends up holding exactly the panel's files; files
        // removed from the panel drop out of the field.
        attachmentFields.clear();
        for (Map<String, Object> file : attachmentData) {
            // A missing uid becomes the string null, which then serves as the lookup key.
            String uid = String.valueOf(file.get("uid"));
            // A record with this uid already exists for files uploaded before, so it is reused
            // instead of being created again.
            DynamicObject attachment = BusinessDataServiceHelper.loadSingle(ATTACHMENT, "id", new QFilter("uid", "=", uid).toArray());
            if (attachment == null) {
                attachment = newAttachment(file, appId, entity, pkId);
            }
            DynamicObject row = attachmentFields.addNew();
            // Sets both the id and the object, so the row is complete without another load.
            row.set("fbasedataid_id", attachment.getPkValue());
            row.set("fbasedataid", attachment);
        }
    }

    private static DynamicObject newAttachment(Map<String, Object> file, String appId, String entity, long pkId) {
        String name = String.valueOf(file.get("name"));
        String url = String.valueOf(file.get("url"));
        String path = url;
        // Only temp uploads are moved; any other url is taken to be a stored file and kept as it
        // is.
        if (url.contains("tempfile/")) {
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                // Target path is /appId/entity/pkId/name; for example, app tcvat, entity e and pk
                // 5 with a.pdf give /tcvat/e/5/a.pdf.
                FileItem item = new FileItem(name, "/" + appId + "/" + entity + "/" + pkId + "/" + name, in);
                item.setCreateNewFileWhenExists(true);
                // The path returned by the file service replaces the temp url in the record.
                path = FileServiceFactory.getAttachmentFileService().upload(item);
            } catch (IOException e) {
                // Wrapped as unchecked, so a failed read or upload aborts the whole update before
                // any record is saved.
                throw new UncheckedIOException(e);
            }
        }
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
        Date now = new Date();
        attachment.set("uid", file.get("uid"));
        attachment.set("name", name);
        attachment.set("size", file.get("size"));
        attachment.set("type", file.get("type"));
        attachment.set("url", path);
        attachment.set("status", "B");
        // finterid and fbilltype link the record to the owning draft by its pk and entity.
        attachment.set("finterid", String.valueOf(pkId));
        attachment.set("fbilltype", entity);
        attachment.set("creator", RequestContext.get().getCurrUserId());
        attachment.set("createtime", now);
        attachment.set("modifytime", now);
        // Saving returns the stored object, which carries the pk that the caller puts in the field
        // row.
        return SaveServiceHelper.save(new DynamicObject[]{attachment})[0];
    }
}
