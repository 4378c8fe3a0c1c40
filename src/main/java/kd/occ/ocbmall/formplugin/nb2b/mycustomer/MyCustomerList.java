/*
 * Lists customer channels whose parent or company channel is among the user's set channel ids,
 * with a search box that narrows the list by name or number. A custom list data provider adds each
 * customer's type A and type B class names to the rows of every loaded page. Toolbar operations
 * open the class-setting form for the selected rows, open the channel request form in a new tab,
 * or refresh the list. Closing the class-setting form triggers a refresh.
 */
package kd.occ.ocbmall.formplugin.nb2b.mycustomer;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 我的客户
 *
 */
public class MyCustomerList extends OcbaseFormPlugin implements CreateListDataProviderListener, SearchEnterListener {
    @Override
    public void registerListener(EventObject e) {
        // The search control gets both click and enter listeners; search handles the entered text.
        Search search = this.getView().getControl("searchap");
        search.addClickListener(this);
        search.addEnterListener(this);

        super.registerListener(e);
    }

    @Override
    public void initialize() {
        BillList billList = this.getView().getControl("billlistap");
        // 添加动态数据监听
        billList.addCreateListDataProviderListener(this);
        // Starts with the unsearched filter, so the list only ever shows the user's own customers.
        billList.setFilter(getCustomerQFilter(null));
        super.initialize();
    }
    public QFilter getCustomerQFilter(String searchText){
        List<Long> userSetChannelIds = UserInfoHelper.getUserSetChannelIds();
        // A customer matches when either its parent or its company channel is one of the user's
        // set channels.
        QFilter filter = new QFilter("parent","in",userSetChannelIds).or(new QFilter("companychannel","in",userSetChannelIds));
        if (StringUtils.isNotNull(searchText)){
            // The base filter is repeated in both branches so that a search never widens the list.
            // For example, text "ab" gives (name like %ab% and base) or (number like %ab% and
            // base).
            filter = new QFilter("name","like","%".concat(searchText).concat("%")).and(filter).or(new QFilter("number","like","%".concat(searchText).concat("%")).and(filter));
        }
        return filter;
    }

    public void search(SearchEnterEvent evt) {
        String searchtext = evt.getText();
        BillList billList = this.getView().getControl("billlistap");
        // Replaces the whole list filter and refreshes; empty text falls back to the base filter.
        billList.setFilter(getCustomerQFilter(searchtext));
        billList.refresh();
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every data load of the list goes through MyListDataProvider.
        args.setListDataProvider(new MyListDataProvider());
    }

    static class MyListDataProvider extends ListDataProvider{
        /**
         * The class names are written into the row properties keyed fax and contactphone.
         */
        private static final String MYCUSTCLASS = "fax", CHANNELCLASS = "contactphone";
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty())
                return rows;
            // When the row type lacks either property there is nowhere to write the names, so the
            // page is returned unchanged.
            if(!rows.get(0).getDataEntityType().getProperties().containsKey(MYCUSTCLASS) || !rows.get(0).getDataEntityType().getProperties().containsKey(CHANNELCLASS))
                return rows;
                // Only the current page's ids are looked up, with two grouped queries per page.
                List<Long> channelIds = rows.stream().map(r->r.getLong("id")).collect(Collectors.toList());
            //渠道分类
            Map<Long, DynamicObject> channelClassMap = CustomerHelper.getChannelClassByChannelIds(channelIds, "A");
            //客户经分类
            Map<Long, DynamicObject> channelCustomerClassMap = CustomerHelper.getChannelClassByChannelIds(channelIds, "B");
            for (DynamicObject row : rows) {
                // A channel with no class of a type keeps its loaded value in that property.
                if (channelCustomerClassMap.get(row.getLong("id"))!=null)
                    row.set(MYCUSTCLASS,channelCustomerClassMap.get(row.getLong("id")).getString("channelclassentity.channelclass.name"));
                if (channelClassMap.get(row.getLong("id"))!=null)
                    row.set(CHANNELCLASS,channelClassMap.get(row.getLong("id")).getString("channelclassentity.channelclass.name"));
            }
            return rows;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "customerclassset":
                BillList billList = this.getView().getControl("billlistap");
                Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
                // With no selection, a tip is shown and the method returns before reaching
                // super.beforeDoOperation.
                if (ids == null || ids.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的记录", "MyCustomerList_0", "occ-ocbmall-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ocbmall_customerclassset");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The ids are joined with commas, the form that CustomerClassSetList splits in
                // afterCreateNewData.
                parameter.setCustomParam("billids", StringUtils.join(ids,","));
                // The action id classset is matched in closedCallBack to refresh the list.
                parameter.setCloseCallBack(new CloseCallBack(this,"classset"));
                this.getView().showForm(parameter);
                break;
            case "customerregister":
                BillShowParameter openParam = new BillShowParameter();
                openParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                openParam.setFormId("ocdbd_channelreq_dp");
                // Flags the request form as already permitted and opens it under the ocbmall app.
                openParam.setHasRight(true);
                openParam.setAppId("ocbmall");
                this.getView().showForm(openParam);
                break;
            case "barrefresh":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "classset":
                // Refreshes whether the class form saved or was just closed, so the class columns
                // are reloaded.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
        super.closedCallBack(evt);
    }
}
