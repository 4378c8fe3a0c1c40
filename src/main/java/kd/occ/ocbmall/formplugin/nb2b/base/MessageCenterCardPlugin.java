/*
 * Overrides the portal message-center card's click handling so that clicks on controls keyed
 * iconap or label open the workflow task app inside the parent view. The option id after the # in
 * the control key is matched against the current user's message-center card options to restore its
 * stored casing and find its bill form. Options and their id list are loaded once per plugin
 * instance and reused. Every other click goes to the inherited handler.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public class MessageCenterCardPlugin extends kd.bos.portal.pluginnew.MessageCenterCardPlugin{

	/**
	 * Option ids in their stored casing, built lazily from the card options.
	 */
	private List<String> opIdList = null;
	/**
	 * Card options for the current user, fetched on first use; each map is read for id and
	 * billFormId.
	 */
	private List<Map<String, Object>> mMsgCenterCardOptions = null;
	private static final Log logger = LogFactory.getLog(MessageCenterCardPlugin.class);
	
	@Override
	public void click(EventObject evt) {
		// Stays empty when the source is not a Control, so the event falls through to super.click.
		String operate = "";
		Object source = evt.getSource();
        if (source instanceof Control) {
        	operate = ((Control)source).getKey();
        }
		//待办重写
		if(operate.startsWith("iconap") || operate.startsWith("label")) {
			// Takes the text after the first #, or the whole key when none exists, because indexOf
			// gives -1 and substring(0) keeps everything.
			String id = operate.substring(operate.indexOf("#") + 1);
			id = getOriginalOpId(getAllMsgCenterOpIds(), id);
			
			// Stays null when no option has this id and is passed on as null.
			String billFormId = null;
			List<Map<String, Object>> msgCenterCardOptions = getMsgCentreCardOptions();
			for(Map<String, Object> map:msgCenterCardOptions) {
				if(map.get("id").toString().equals(id)) {
					billFormId = map.get("billFormId").toString();
					break;
				}
			}
			
			AppInfo app = AppMetadataCache.getAppInfo("wftask");
			// Without wftask app metadata the user gets a tip and nothing opens.
			if (app == null) {
				getView().showTipNotification(
						ResManager.loadKDString("跳转失败，请联系管理员", "MessageCenterCardPlugin_0", "bos-portal-plugin", new Object[0]));
				return;
			}
			Map<String, Object> customParam = new HashMap<String, Object>();
			customParam.put("id", id);
			customParam.put("billFormId", billFormId);
			customParam.put("view", getView());
			customParam.put("appmainnumber", app.getHomeNum());
			customParam.put("appname", app.getName());
			customParam.put("formnumber", "wf_msg_center");
			Map<String, Object> customparameters = new HashMap<String, Object>();
			customparameters.put("openPage", id);
			customparameters.put("billFormId", billFormId);
			// tabType 2 goes to wf_msg_message forms and 1 to any other bill form, null included.
			if ("wf_msg_message".equalsIgnoreCase(billFormId)) {
				customparameters.put("tabType", 2);
			} else {
				customparameters.put("tabType", 1);
			}
			// Next, the parent view's show parameter is cached as JSON in the wftask page cache
			// keyed by the main view page id, the app opens in the parent view, and queued actions
			// are sent to it.
			customParam.put("customparameters", customparameters);
			// 缓存上一页的FormShowParameter
			SessionManager.getCurrent().getPageCache("wftask" + this.getView().getMainView().getPageId())
					.put(FormShowParameter.class.getSimpleName(),
							FormShowParameter.toJsonString(getView().getParentView().getFormShowParameter()));
			//自定义打开应用
			MyOpenPageUtils.openApp(app.getNumber(), "1625282078629527552", customParam, getView().getParentView());
			//向父页面发送指令
			this.getView().sendFormAction(getView().getParentView());
			
		} else {
			super.click(evt);
		}
	}

	/**
	 * Matches ignoring case and returns the first option id in its stored form, or the input
	 * unchanged when none matches.
	 */
	private String getOriginalOpId(List<String> pOpIdList, String pOpId) {
        for (String originalOpId : pOpIdList) {
            if (originalOpId.equalsIgnoreCase(pOpId)) {
                return originalOpId;
            }
        }
        return pOpId;
    }

    private List<String> getAllMsgCenterOpIds() {
        // Built once per plugin instance, so later option changes are not seen.
        if (this.opIdList == null) {
            this.opIdList = new ArrayList<String>(10);
            List<Map<String, Object>> msgCenterCardOptions = this.getMsgCentreCardOptions();
            String id = null;
            for(Map<String, Object> map : msgCenterCardOptions) {
                id = map.get("id").toString();
                this.opIdList.add(id);
            }
        }
        return this.opIdList;
    }
    
    private List<Map<String, Object>> getMsgCentreCardOptions(){
        if(this.mMsgCenterCardOptions == null) {
            // Options are fetched for the current request's user, with log lines around the
            // service call.
            String userId = RequestContext.get().getUserId();
            logger.info("getMsgCentreCardOptions begin");
            this.mMsgCenterCardOptions = MessageCenterServiceHelper.getMsgCenterCardOptions(userId);
            logger.info("getMsgCentreCardOptions end");
        }
        return this.mMsgCenterCardOptions;    
    } 
}
