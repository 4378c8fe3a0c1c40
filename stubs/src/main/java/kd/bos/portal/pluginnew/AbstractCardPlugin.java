// Stand-in for the portal's card plugin base: the card id and mode (custom params of its slot in the grid) and its config.
package kd.bos.portal.pluginnew;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractCardPlugin extends AbstractFormPlugin {
    public String getCardId() {
        return getView().getFormShowParameter().getOpenStyle().getCustParam().get("cardId");
    }

    public boolean isDesignMode() {
        return "1".equals(getView().getFormShowParameter().getOpenStyle().getCustParam().get("ifDesignMode"));
    }

    public IPageCache getParentPageCache() {
        return getView().getParentView().getPageCache();
    }

    /** the card's config: from the grid page's cache, else its stored row */
    @SuppressWarnings("unchecked")
    public Map<String, String> getAllConfigMap() {
        String all = getParentPageCache().get("cache_allCardConfig");
        String config = all == null ? null : JSON.parseObject(all).getString(getCardId());
        if (config == null) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_mainpagecardconfig", "config", new QFilter("cardid", "=", Long.parseLong(getCardId())).toArray());
            config = row == null ? "{}" : row.getString("config");
        }
        return JSON.parseObject(config, LinkedHashMap.class);
    }

    protected Set<String> itemIndexes() {
        return CardUtils.getDetailConfigMap(getAllConfigMap()).keySet();
    }
}
