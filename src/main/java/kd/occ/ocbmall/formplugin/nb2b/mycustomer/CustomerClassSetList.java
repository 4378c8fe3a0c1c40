/*
 * Edits, for a batch of customer channels, the class of type "B" that the logged-in channel owns
 * on each of them. afterCreateNewData builds one entry row per id in the billids parameter and
 * pre-fills any such class the channel already has. The channelclass F7 lists only classes of the
 * current channel under a fixed class standard. On save, beforeDoOperation writes each row's class
 * straight into the channel's channelclassentity, saves the channels and closes the form.
 * Batchfill copies the first row's class to every other row.
 */
package kd.occ.ocbmall.formplugin.nb2b.mycustomer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * 我的客户-客户分类设置
 *
 */
public class CustomerClassSetList extends OcbaseFormPlugin implements BeforeF7SelectListener {
    /*按钮*/
    private static final String BATCHFILL = "batchfill";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for the channelclass field, so beforeF7Select can restrict the
        // class picker.
        this.addF7Listener(this,"channelclass");
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String billids = (String) this.getView().getFormShowParameter().getCustomParam("billids");
        if (StringUtils.isNotNull(billids)){
            // billids is a comma-joined id list. For example, "101,102" becomes ["101","102"], and
            // those are converted to longs for the filter.
            List<String> channelIds = Arrays.asList(billids.split(","));
            DynamicObjectCollection datas = new DynamicObjectCollection();

            // The first query uses this filter with only the id condition, to read the display
            // data of every passed channel.
            QFilter filter = new QFilter("id", "in", CollectionUtil.convertToLong(channelIds));
            DynamicObjectCollection channelList = QueryServiceHelper.query(
                    "ocdbd_channel",
                    String.join(",","id", "name","number","channeltype.name"),
                    filter.toArray());

            // The second query keeps only class entries of type B whose owning sale channel is the
            // logged-in channel.
            filter.and("channelclassentity.channelclass.classstype","=","B");
            long currentChannelId = B2BUserHelper.getLoginChannelId();
            filter.and("channelclassentity.channelclass.salechannel","=",currentChannelId);
            String selectField = String.join(",","id", "name","number","channelclassentity.channelclass");
            DynamicObjectCollection channelClass = QueryServiceHelper.query("ocdbd_channel", selectField, filter.toArray());
            // When one channel has several matching class entries, the merge function keeps the
            // first. For example, two rows for channel 101 give one map entry holding the first
            // row.
            Map<Long, DynamicObject> classMap = channelClass.stream().collect(Collectors.toMap(k-> k.getLong("id"),v->v,(r1,r2)->r1));
            if (channelList!=null && !channelList.isEmpty()){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject channel : channelList) {
                    // Each new row goes into the model's entry and into datas, so its references
                    // can be loaded in one call below.
                    DynamicObject data = entryEntity.addNew();
                    data.set("channel_id",channel.getLong("id"));
                    data.set("channeltype",channel.getString("channeltype.name"));
                    if (classMap.get(channel.getLong("id"))!=null){
                        // Only channels that already have a matching class get a preset
                        // channelclass_id; the others start empty.
                        data.set("channelclass_id",classMap.get(channel.getLong("id")).getLong("channelclassentity.channelclass"));
                    }
                    datas.add(data);
                }
                // Loads the referenced objects for the fields set only by id, so the rows carry
                // the channel and class data and not just ids.
                BusinessDataServiceHelper.loadRefence(datas.toArray(),entryEntity.getDynamicObjectType());
            }
        }
        super.afterCreateNewData(e);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Focuses the first row's class cell only when rows exist, since focusing row 0 of an
        // empty grid has no target.
        if (this.getModel().getEntryEntity("entryentity").size()>0){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            entryGrid.focusCell(0,"channelclass");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "channelclass":
                long currentChannelId = B2BUserHelper.getLoginChannelId();
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("salechannel","=",currentChannelId));
                // Same class standard id that save writes into new or updated class entries, so
                // the picker offers only classes of that standard.
                filters.add(new QFilter("classstandard","=",836014120472951808L));
                F7Utils.addF7Filter(evt, filters);

                // Passes the isfromjxs flag to the class F7 form as a custom parameter.
                evt.getFormShowParameter().setCustomParam("isfromjxs",true);
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "save":
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // With no rows, the switch breaks before loading or saving, so nothing is stored
                // and the form stays open.
                if (entryEntity==null || entryEntity.isEmpty()) break;
                // Page rows keyed by channel id; with duplicate channels the first row wins.
                Map<Long, DynamicObject> pageDataMap = entryEntity.stream().collect(Collectors.toMap(k-> k.getLong("channel_id"),v->v,(r1,r2)->r1));
                DynamicObjectType dataEntityType = MetadataServiceHelper.getDataEntityType("ocdbd_channel");
                //渠道信息
                DynamicObject[] channelInfoArray = BusinessDataServiceHelper.load(pageDataMap.keySet().toArray(), dataEntityType);
                List<Long> classIds = new ArrayList<>();
                for (DynamicObject channelInfo : channelInfoArray) {
                    DynamicObjectCollection channelClass = channelInfo.getDynamicObjectCollection("channelclassentity");
                    if (channelClass!=null && !channelClass.isEmpty()){
                        // Collects the ids of all existing, non-empty class entries, so their type
                        // and owner can be checked in one cached load.
                        classIds.addAll(channelClass.stream().filter(r-> r.getDynamicObject("channelclass")!=null).map(r-> r.getLong("channelclass_id")).collect(Collectors.toList()));
                    }
                }
                QFilter filter = new QFilter("id", "in", classIds);
                //客户渠道经分类
                Map<Object, DynamicObject> classInfoMap = BusinessDataServiceHelper.loadFromCache("ocdbd_channel_class", filter.toArray());
                //当前渠道
                long currentChannelId = B2BUserHelper.getLoginChannelId();

                for (DynamicObject channelInfo : channelInfoArray) {
                    // 客户分类数据集合
                    DynamicObjectCollection channelClass = channelInfo.getDynamicObjectCollection("channelclassentity");
                    long channelId = channelInfo.getLong("id");
                    // A zero id is treated as a cleared class and goes to the removal branch.
                    long newClassId = pageDataMap.get(channelId).getLong("channelclass.id");
                    if (newClassId != 0){
                        boolean updateFlag = false;
                        // Only the first entry that is type B and owned by the current channel is
                        // replaced; entries of other types or owners are left alone. For example,
                        // with entries [type A, type B owned here], only the second gets the new
                        // id.
                        for(DynamicObject data : channelClass){
                            long classId = data.getLong("channelclass_id");
                            if (classInfoMap.get(classId) !=null && "B".equals(classInfoMap.get(classId).getString("classstype"))
                                    && classInfoMap.get(classId).getLong("salechannel_id") == currentChannelId){
                                data.set("classstandard", 836014120472951808L);
                                data.set("channelclass_id",newClassId);
                                updateFlag = true;
                                break;
                            }
                        }
                        // With no such entry yet, a new one is appended carrying the fixed
                        // standard and the chosen class.
                        if (!updateFlag){
                            DynamicObject data = channelClass.addNew();
                            data.set("classstandard", 836014120472951808L);
                            data.set("channelclass_id",newClassId);
                        }
                    }else {
                        // Clearing the class removes every type-B entry owned by the current
                        // channel, not just the first.
                        channelClass.removeIf(r ->{
                            long classId = r.getLong("channelclass_id");
                            return classInfoMap.get(classId) !=null && "B".equals(classInfoMap.get(classId).getString("classstype")) && classInfoMap.get(classId).getLong("salechannel_id") == currentChannelId;
                        });
                    }
                }
                // The save and the close happen here, before super.beforeDoOperation is called.
                SaveServiceHelper.save(channelInfoArray);
                this.getView().close();
                break;
            default:
                break;
        }
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case BATCHFILL:
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Needs at least two rows, because row 0 is the source.
                if (entryEntity!=null && entryEntity.size()>1){
                    DynamicObject channelClass = (DynamicObject) this.getModel().getValue("channelclass", 0);
                    // Copies row 0's class to rows 1 through size-1. For example, with 3 rows,
                    // rows 1 and 2 get row 0's value, even when that value is empty.
                    for (int i=1;i<= entryEntity.size()-1;i++){
                        this.getModel().setValue("channelclass",channelClass,i);
                    }
                }
                break;
            default:
                break;
        }
        super.afterDoOperation(evt);
    }
}
