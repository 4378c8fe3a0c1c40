/*
 * Feeds the home-page carousel with image URLs. After data binding, it collects the picture URLs
 * from the carousel card entries of one fixed home-page configuration record. It hands them as a
 * string array to the client method updatecarousel of the carouselfigureap control. When the
 * record is missing or yields no pictures, three bundled default banners are shown instead.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.occ.ocbase.common.model.BMallAppInfo;

public class ScrollImagePlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(ScrollImagePlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        List<String> scrollImages = this.loadScrollImage();
        String[] imageArray = new String[scrollImages.size()];
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The array is wrapped in an Object array so it reaches the client method as a single
        // argument.
        proxy.invokeControlMethod("carouselfigureap", "updatecarousel", new Object[]{scrollImages.toArray(imageArray)});
    }

    private List<String> loadScrollImage() {
        List<String> scrollImages = new ArrayList<>();
        // 固定的首页配置单据
        Object pkValue = 955577535771688960L;
        DynamicObject pageCfg = BusinessDataServiceHelper.loadSingle(pkValue, "ocdbd_firstpageconfig");
        if (pageCfg != null) {
            DynamicObjectCollection useCardTypeList = pageCfg.getDynamicObjectCollection("usecardtypeentity");
            if (!useCardTypeList.isEmpty()) {
                for (DynamicObject data : useCardTypeList) {
                    // 只取轮播图卡片类型的图片
                    if (data.getLong("cardtype_id") == 930238760015101952L) {
                        logger.info("imagescroll:"+data.getDynamicObjectCollection("carddetailentity").size());
                        for (DynamicObject detail : data.getDynamicObjectCollection("carddetailentity")) {
                            // Stored picture paths are turned into full image URLs before they
                            // reach the client.
                            scrollImages.add(UrlService.getImageFullUrl(detail.getString("pictureurl")));
                        }
                    }
                }
            }
        }
        if (scrollImages.isEmpty()) {
            return this.getDefaultImages();
        }
        return scrollImages;
    }

    private List<String> getDefaultImages() {
        List<String> defaultList = new ArrayList<>();
        // Default paths get no prefix on the custom portal and the client's full context path
        // elsewhere.
        String contextPath = BMallAppInfo.isFromCustomOccPortal() ? "" : RequestContext.get().getClientFullContextPath();
        defaultList.add(contextPath + "kingdee/drp/p/staticweb/img/banner01.png");
        defaultList.add(contextPath + "kingdee/drp/p/staticweb/img/banner02.png");
        defaultList.add(contextPath + "kingdee/drp/p/staticweb/img/banner03.png");
        return defaultList;
    }
}
