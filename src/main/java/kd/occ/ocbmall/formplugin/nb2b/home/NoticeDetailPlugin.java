/*
 * Fills a notice detail page from the channel announcement whose id arrives as the custom
 * parameter noticeid. When new data is created, it copies the title, formatted creation time, view
 * count and rich-text body onto the form. After binding, it raises the view count, saves a browse
 * record for the current user and binds the notice's attachments to the panel. Both steps do
 * nothing when the parameter is absent.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Html;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocbmall.business.announce.AnnounceHelp;

/**
 *	渠道公告详情页面
 */
public class NoticeDetailPlugin extends OcbaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The id travels as a string, and a value that is not a valid long makes Long.parseLong
        // throw, so callers must pass a numeric id.
        String noticeIdStr = (String) this.getView().getFormShowParameter().getCustomParam("noticeid");
        if(StringUtils.isNotNull(noticeIdStr)){
            long noticeId = Long.parseLong(noticeIdStr);
            DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticeId, "occbo_channelannoun");
            if(notice!=null) {
                this.getModel().setValue("name", notice.getString("name"));
                // Creation time is stored on the form as text in yyyy-MM-dd HH:mm:ss form rather
                // than as a date value.
                this.getModel().setValue("datetime", DateUtil.toDate4yyyyMMStr(notice.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
                this.getModel().setValue("integerfield", notice.getInt("scanqty"));
                Html html = (Html) this.getView().getControl("htmlap");
                // The body from description_tag goes straight into the Html control rather than
                // into a model field.
                html.setConent(notice.getString("description_tag"));
            }
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        String noticeIdStr = (String) this.getView().getFormShowParameter().getCustomParam("noticeid");
        if(StringUtils.isNotNull(noticeIdStr)){
            long noticeid = Long.parseLong(noticeIdStr);
            //增加查看量
            AnnounceHelp.incrSacnQty(noticeid);
            //写入查看记录
            QFilter filter=new QFilter("id", QCP.equals, noticeid);
            // Only number and name are read, and they are copied into the browse record so it
            // carries the notice's identity next to the announceid link.
            DynamicObject notice = QueryServiceHelper.queryOne("occbo_channelannoun", "number,name", filter.toArray());
            DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("occbo_channelbrows");
            newData.set("name",DynamicObjectUtils.getString(notice,"name"));
            newData.set("number",DynamicObjectUtils.getString(notice,"number"));
            newData.set("createtime",new Date());
            newData.set("creator_id",UserUtil.getCurrUserId());
            newData.set("announceid_id",noticeid);
            // One browse row is saved each time this handler runs with an id, so repeated binds of
            // the page add repeated rows.
            SaveServiceHelper.save(new DynamicObject[]{newData});
            // 加载附件
            List<Map<String, Object>> attachments	 = AttachmentServiceHelper
                    .getAttachments("occbo_channelannoun",
                            noticeid, "attachmentpanelap");
            // Attachments are read by form id, notice id and panel key, then bound to the panel
            // with the same key on this page.
            AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
            attachmentPanel.bindData(attachments);
        }
        super.afterBindData(e);
    }



}
