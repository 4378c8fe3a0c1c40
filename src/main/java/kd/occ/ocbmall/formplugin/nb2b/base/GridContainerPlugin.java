/*
 * Runs a card-based page layout held in a grid container control. It picks a layout scheme for the
 * current user, shows each saved card as a form inside the grid, and offers a design mode where
 * cards are added, removed and moved before the layout is saved. Working state is kept in the page
 * cache as JSON strings: the current scheme id and type, the grid layout, the map of card id to
 * card config, the map of card id to page id, and the card ids pending deletion. Float menu and
 * grid button clicks enter through itemClick, while confirm dialogs and child forms report back
 * through confirmCallBack and closedCallBack. Deletions are only recorded until editEnd removes
 * them from the cached maps before saving; dynamicAddCards appends cards to the user scheme of
 * another view's main page and saves them at once.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.model.CardInfo;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Registers itself as tab select listener and item click listener in registerListener. Apart from
 * static constants and the static logger it has no fields, so every value that must outlive one
 * request is written to the page cache.
 */
public class GridContainerPlugin extends AbstractFormPlugin implements TabSelectListener, ClickListener, ItemClickListener {

    /**
     * Used both as the parameter key the grid sends with addCard and as the page cache key holding
     * the layout that new cards are placed into.
     */
    public static final String LAYOUT = "layout";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static Log logger = LogFactory.getLog(GridContainerPlugin.class);

    /**
     * Close callback id of the add-card form.
     */
    public static final String CALLBACK_SHOWNEWCARDTYPEFORM = "CallBack_showAddCardForm";
    /**
     * closedCallBack expects a ListSelectedRowCollection under this id and loads the first
     * selected row as the scheme to show.
     */
    public static final String CALLBACK_GETSCHEME = "CallBack_getScheme";

    public static final String CACHE_CARDCONFIG = "cache_cardConfig";
    /**
     * Holds a JSON map of card id to that card's serialized config map; it is written by
     * setAllCardConfigCache and read by getAllCardConfigMap, and dynamicAddCards reads it from the
     * main view's cache.
     */
    public static final String CACHE_ALLCARDCONFIG = "cache_allCardConfig";

    /**
     * Page cache key of the cardId to pageId map.
     */
    public static final String CACHE_CARDID_PAGEID_MAP = "cache_CardId_PageId_Map";
    /**
     * Page cache key of the card ids deleted during editing.
     */
    public static final String CACHE_TEMPDEL = "cache_TempDel";
    public static final String CACHE_GRID_LAYOUT = "cache_grid_layout";

    /**
     * Form for choosing a new card type.
     */
    public static final String FORM_NEWCARDTYPE = "bos_card_addnew";
    public static final String BTN_ADDCARD = "addCard";
    public static final String BTN_EDITEND = "editEnd";
    public static final String BTN_EDITCANCEL = "editCancel";
    public static final String BTN_DELETECARD = "deleteCard";
    /**
     * Key of the grid container control; in-container card forms also use it as their target key.
     */
    public static final String CTRL_GRIDCONTAINER = "gridcontainerap";

    /**
     * Float menu item keys, matched in itemClick; showItemControl sets their visibility.
     */
    public static final String FLOATMENU_DESIGNMODE = "adjustlayout";
    public static final String FLOATMENU_RESET = "reset";
    public static final String FLOATMENU_SAVE_AS = "saveas";
    public static final String FLOATMENU_SWITCH = "switch";
    public static final String FLOATMENU_PANEL = "floatmenu";
    public static final String FLOATMENU_REFRESH = "refresh";


    /**
     * Confirm callback ids; confirmCallBack branches on them to act on the user's answer.
     */
    public static final String CONFIRMCALLBACKID_RESET = "confirm_reset";
    public static final String CONFIRMCALLBACKID_SET_DEFAULT = "confirm_setDefault";
    public static final String CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM = "confirm_modifyOrNewCustom";

    /**
     * getCurUserSuitableScheme stores "true" or "false" here, depending on whether the view is the
     * main page.
     */
    public static final String PGCACHE_ISMAINPAGE = "IS_MainPage_Type";

    public static final String PGCACHE_ISCUSTOM_MAINPAGE = "pgCache_IsCustomMainPage";

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Only these two tab pages cause a refresh; selecting any other tab does nothing.
        if (event.getTabKey().equals("appmiantab") || event.getTabKey().equals("tabpageap")) {
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            Map<String, Object> dataMap = new HashMap<>();
            // Calls the control's client-side refresh method with an empty map as its only
            // argument; the scheme is not reloaded on the server.
            proxy.invokeControlMethod(GridContainerPlugin.CTRL_GRIDCONTAINER, "refresh", new Object[]{dataMap});
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        // The confirm dialog returns only a callback id and a result, so the layout cached by
        // doFinish and the scheme cached by refreshGridContainer are read back here.
        String layout = this.getPageCache().get("pgCache_grid_layout");

        String curSchemeType = this.getPageCache().get("pgCache_currentSchemeType");
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");

        if (GridContainerPlugin.CONFIRMCALLBACKID_RESET.equals(callBackId)) {
            // The reset runs only when the result is Yes; any other answer leaves the layout as it
            // is.
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                reset();
            }
        } else if (GridContainerPlugin.CONFIRMCALLBACKID_SET_DEFAULT.equals(callBackId)) {
            if (!event.getResult().equals(MessageBoxResult.Yes)) {
                return;
            }
            // A null scheme id tells editEnd to save into the system default scheme rather than
            // into a given record.
            this.editEnd(SchemeType.SysDefScheme, layout, null);
        } else if (GridContainerPlugin.CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM.equals(callBackId)) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                // Yes is labelled as the current-scheme button by doFinish: the layout overwrites
                // the current scheme under its cached type and id.
                this.editEnd(SchemeType.getSchemeType(curSchemeType), layout, Long.valueOf(curSchemeId));
            } else if (event.getResult().equals(MessageBoxResult.No)) {
                // No is the personal-scheme button: a new user scheme is saved, but only if the
                // current scheme may be customized. Cancel falls through and does nothing.
                if (CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView())) {
                    this.editEnd(SchemeType.UserScheme, layout, null);
                }
            }
        }
    }


    /**
     * Whether the current scheme may be customized.
     */
    public boolean checkCanEdit() {
        // Reads the scheme id that refreshGridContainer cached; the check itself is done by
        // CardUtils.
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        return CardUtils.checkCurSchemeCustomable(curSchemeId, getView());
    }


    /**
     * Shows or hides the float menu items.
     *
     * @param isShowChangeDesignItem whether the design mode item is shown
     */
    public void showItemControl(Boolean isShowChangeDesignItem) {
        // Callers pass true when leaving or outside design mode (refresh, editEnd, editCancel) and
        // false when entering it (changeToDesignMode), so the design mode item shows only outside
        // design mode.
        this.getView().setVisible(isShowChangeDesignItem, new String[]{FLOATMENU_DESIGNMODE});

        // reset is only offered for a user scheme
        String schemeType = this.getPageCache().get("pgCache_currentSchemeType");
        if (SchemeType.UserScheme.getValue().equals(schemeType)) {
            this.getView().setVisible(true, new String[]{FLOATMENU_RESET});
        } else {
            this.getView().setVisible(false, new String[]{FLOATMENU_RESET});
        }

        // Save-as needs the inverse flag plus the modify right. Example: changeToDesignMode passes
        // false, so a user with the right sees save-as only while designing.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        boolean hasRight = CardUtils.checkHasModifySchemeRight(userId);
        this.getView().setVisible(!isShowChangeDesignItem && hasRight, new String[]{FLOATMENU_SAVE_AS});

        // Switch and refresh are shown in every mode.
        this.getView().setVisible(true, new String[]{FLOATMENU_SWITCH});
        this.getView().setVisible(true, new String[]{FLOATMENU_REFRESH});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Grid buttons send parameters such as the layout, the card id and the set-default flag;
        // float menu items may send none.
        Map<String, Object> paramMap = evt.getParamsMap();
        switch (key) {
            case FLOATMENU_DESIGNMODE:
                // Design mode is entered only when the current scheme may be customized; otherwise
                // the click is ignored without a message.
                if (checkCanEdit()) {
                    changeToDesignMode();
                }
                break;
            case BTN_ADDCARD:
                // keep the current layout so the new card can be placed into it
                if (paramMap.get(LAYOUT) != null) {
                    this.getPageCache().put(LAYOUT, paramMap.get(LAYOUT).toString());
                }
                showNewCardTypeForm(null);
                break;
            case BTN_EDITEND:
                String layout = (String) paramMap.get(LAYOUT);
                // The grid must send isSetDefault, because a missing value cannot be unboxed to
                // boolean.
                boolean isSetDefault = (Boolean) paramMap.get("isSetDefault");
                doFinish(layout, isSetDefault);
                break;
            case BTN_EDITCANCEL:
                editCancel();
                break;
            case BTN_DELETECARD:
                // Only records the id; the card leaves the saved scheme when editEnd runs.
                String cardId = (String) paramMap.get("cardId");
                deleteCard(cardId);
                break;
            case FLOATMENU_RESET:
                // The user's answer returns to confirmCallBack under CONFIRMCALLBACKID_RESET.
                this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u5e03\u5c40\u5c06\u91cd\u7f6e\u4e3a\u9ed8\u8ba4\u5e03\u5c40\uff0c\u786e\u5b9a\u91cd\u7f6e\uff1f", "GridContainerPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACKID_RESET, this));
                break;
            case FLOATMENU_SAVE_AS:
                // Opened modally without a close callback, so nothing returns to this plugin when
                // it closes.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("pc_main_scheme_saveas");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(fsp);
                break;
            case FLOATMENU_REFRESH:
                refreshGridContainer();
                break;
            // This item key reloads the grid in the same way as the refresh item.
            case "trigger":
                this.trigger();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the current user's own scheme and its card configs, clears pending deletions and the
     * cached scheme, and reloads, so the next scheme lookup falls through to the group or system
     * default scheme.
     */
    private void reset() {

        // Both deletes run in one transaction; markRollback in the catch undoes them together if
        // either one fails.
        try (TXHandle txHandle = TX.required()) {
            try {
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                // delete the user's own scheme and its cards
                DynamicObject userMainPageLayout = CardUtils.loadScheme(SchemeType.UserScheme, userId, "id", CardUtils.isMainPage(getView()), getView());
                if (userMainPageLayout != null) {
                    // Card configs are found by their mainpagelayout reference and deleted before
                    // the scheme row they point to.
                    DeleteServiceHelper.delete("bos_mainpagecardconfig", new QFilter[]{new QFilter("mainpagelayout", QCP.equals, userMainPageLayout.get("id"))});
                    DeleteServiceHelper.delete("portal_scheme", new QFilter[]{new QFilter("id", QCP.equals, userMainPageLayout.get("id"))});

                }
                this.updateTempDelIds(new ArrayList<>());
                // Without removing the cached id and type, getCurUserSuitableScheme would try the
                // cached scheme id first.
                this.getPageCache().remove("pgCache_currentScheme");
                this.getPageCache().remove("pgCache_currentSchemeType");
                refreshGridContainer();
            } catch (Exception ex) {
                // After rollback the error is logged and shown to the user with the exception
                // message filled into the localized text.
                txHandle.markRollback();
                logger.error(ex);
                this.getView().showErrorNotification(java.text.MessageFormat.format(ResManager.loadKDString("\u5220\u9664\u7528\u6237\u7684\u5e03\u5c40\u4fe1\u606f\u5931\u8d25:{0}", "GridContainerPlugin_1",
                        "occ-ocbmall-formplugin", new Object[0]), ex.getMessage()));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Either tab control may be missing from the form, so each one is registered only if
        // found.
        Tab apptabs = this.getView().getControl("_submaintab_");
        if (apptabs != null) {
            apptabs.addTabSelectListener(this);
        }
        Tab tab = this.getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        FloatMenu floatMenu = this.getControl(FLOATMENU_PANEL);
        if (floatMenu != null) {
            floatMenu.addItemClickListener(this);
        }
        // The grid container's own buttons (addCard, editEnd, editCancel, deleteCard, trigger)
        // reach itemClick through this listener.
        GridContainer gc = this.getControl(CTRL_GRIDCONTAINER);
        if (gc != null) {
            gc.addItemClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads the layout and the cards when the form's data is first created.
        refreshGridContainer();
    }

    /**
     * Opens the card type form; a non-empty cardTypeIndex is passed on to it.
     */
    public void showNewCardTypeForm(String cardTypeIndex) {
        // The card type form is modal, and its close comes back to closedCallBack under
        // CALLBACK_SHOWNEWCARDTYPEFORM.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_NEWCARDTYPE);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_SHOWNEWCARDTYPEFORM));
        // An index is passed only when closedCallBack reopens the form with an index the form
        // returned.
        if (StringUtils.isNotEmpty(cardTypeIndex)) {
            fsp.setCustomParam("event_rtn_addcard", cardTypeIndex);
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object retDataObj = event.getReturnData();
        String actionId = event.getActionId();
        // Return shapes: null does nothing; a Map with event_rtn_addcard reopens the type form
        // with that index; any other Map is one card; a List is several cards; any other type
        // gives an empty list and adds no card.
        if (actionId.equals(CALLBACK_SHOWNEWCARDTYPEFORM)) {
            if (retDataObj == null) {
                return;
            }
            List<Map<String, Object>> list = new ArrayList<>(20);

            if (retDataObj instanceof Map) {
                Object rtnCardIndex = ((Map<?, ?>) retDataObj).get("event_rtn_addcard");
                if (rtnCardIndex != null) {
                    String cardTypeIndex = (String) rtnCardIndex;
                    // reopen the card type form with the returned index
                    showNewCardTypeForm(cardTypeIndex);
                    return;
                } else {
                    list.add((Map<String, Object>) retDataObj);
                }
            } else if (retDataObj instanceof List) {
                list = (List<Map<String, Object>>) retDataObj;
            }

            showNewAddCardForm(list);
        } else if (actionId.equals(CALLBACK_GETSCHEME)) {
            if (retDataObj instanceof ListSelectedRowCollection) {
                // Only the first selected row is used, and its primary key is parsed as a long.
                Long schemeId = Long.parseLong(((ListSelectedRowCollection) retDataObj).getPrimaryKeyValues()[0].toString());
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
                refreshGridContainer(schemeObj);
            }
        }

    }


    /**
     * Picks the form that renders a card: custom cards use their cardformnum, three standard types
     * map to ocbmall forms, and all others use the card type itself. Example: "bos_card_msgcenter"
     * gives "ocbmall_card_msgcenter". cardType must not be null.
     */
    private void setFormId(FormShowParameter fsp, Map<String, Object> pReturnMap) {
        String cardType = (String) pReturnMap.get("cardType");
        // custom cards carry their own form number
        if (cardType.equals("bos_card_custom")) {
            String formNum = (String) pReturnMap.get("cardformnum");
            fsp.setFormId(formNum);
        } else if (cardType.equalsIgnoreCase("bos_card_billstats_list")) {
            fsp.setFormId("ocbmall_card_billstats_l");
        } else if (cardType.equalsIgnoreCase("bos_card_quicklaunch")) {
            fsp.setFormId("ocbmall_card_quicklaunch");
        } else if (cardType.equalsIgnoreCase("bos_card_msgcenter")) {
            fsp.setFormId("ocbmall_card_msgcenter");
        } else {
            fsp.setFormId(cardType);
        }
    }


    /**
     * Builds the form parameter for one returned card. In-container types also get a card id, a
     * config cache entry, a grid position and a page id entry. Config types get only the form,
     * which is shown modally and not added to the grid.
     */
    private void showNewAddCardForm(List<FormShowParameter> fspList, Map<String, Object> pReturnMap, List<Map<String, Object>> cardInfoMaps, Map<String, String> newCardIdPageIdMap) {
        String cardType = (String) pReturnMap.get("cardType");
        // An entry with no card type is skipped and gets no form.
        if (StringUtils.isEmpty(cardType)) {
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        setFormId(fsp, pReturnMap);

        // With a null index, in-container types draw a new id and config types return null, which
        // skips the grid bookkeeping below.
        String cardId = setShowType(fsp, cardType, null, true);
        setCustomParam(fsp, cardType, pReturnMap);
        if (StringUtils.isNotEmpty(cardId)) {
            Map<String, String> allCardConfigMap = getAllCardConfigMap();
            // The new card's config is stored under its id so that editEnd saves it together with
            // the existing cards.
            allCardConfigMap.put(cardId, SerializationUtils.toJsonString(pReturnMap));
            setAllCardConfigCache(allCardConfigMap);
            HashMap<String, Object> config = new HashMap<>();
            // A position is computed only when an addCard click cached the layout; otherwise
            // config stays empty.
            if (this.getPageCache().get(LAYOUT) != null) {
                String layout = this.getPageCache().get(LAYOUT);

                // Requests a free slot four units wide and one unit high; the returned map
                // supplies w, h, x and y.
                config = CardUtils.getLayoutForNewCard(layout, 4, 1);

                JSONArray jsonArr = JSONArray.parseArray(layout);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("w", (Integer) config.get("w"));
                jsonObj.put("h", (Integer) config.get("h"));
                jsonObj.put("x", (Integer) config.get("x"));
                jsonObj.put("y", (Integer) config.get("y"));
                // "i" carries the card id, and moved and static start as false, the same item
                // shape addCardsToLayout builds.
                jsonObj.put("i", cardId);
                jsonObj.put("moved", false);
                jsonObj.put("static", false);
                jsonArr.add(jsonObj);
                String newLayout = jsonArr.toJSONString();
                // The extended layout is cached again, so the next card in the same batch is
                // placed after this one. Example: two returned cards, where the second call parses
                // a layout that already holds the first.
                this.getPageCache().put(LAYOUT, newLayout);
            }
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("formId", "");
            dataMap.put("cardId", cardId);
            dataMap.put("config", config);
            cardInfoMaps.add(dataMap);
            // The page id is recorded so the card's form page can later be found by its card id.
            newCardIdPageIdMap.put(cardId, fsp.getPageId());

        }
        fspList.add(fsp);
    }

    /**
     * Collects all returned cards, updates the card page map, adds the grid cards in one call, and
     * only then shows the forms in list order.
     */
    private void showNewAddCardForm(List<Map<String, Object>> pListReturnMap) {
        List<FormShowParameter> fspList = new ArrayList<>();
        List<Map<String, Object>> cardInfoMaps = new ArrayList<>();
        Map<String, String> newCardIdPageIdMap = new HashMap<>();
        for (Map<String, Object> map : pListReturnMap) {
            showNewAddCardForm(fspList, map, cardInfoMaps, newCardIdPageIdMap);
        }
        updateCardPageMap(newCardIdPageIdMap);
        GridContainer gc = this.getView().getControl(CTRL_GRIDCONTAINER);
        gc.addCards(cardInfoMaps);
        for (FormShowParameter fsp : fspList) {
            this.getView().showForm(fsp);
        }
    }

    /**
     * Sets how a card form is shown; cards shown in the grid container get a card id.
     *
     * @return the card id, or pNewCardIndex for config forms
     */
    private String setShowType(FormShowParameter fsp, String cardType, String pNewCardIndex, boolean ifDesignMode) {
        // The open style's custom parameters may be null; a map is created so the puts here and in
        // setCustomParam have a target.
        Map<String, String> custParam = fsp.getOpenStyle().getCustParam();
        if (custParam == null) {
            custParam = new HashMap<>();
            fsp.getOpenStyle().setCustParam(custParam);
        }
        String strNewCardIndex = pNewCardIndex;
        switch (cardType) {
            // Configuration types open modally. Their close, named by class name, returns to
            // closedCallBack, where a returned Map becomes a new card. The index passed in is
            // returned unchanged.
            case "bos_card_billstatsconfig":
            case "bos_card_workflowconfig":
            case "bos_card_qingconfig":
            case "bos_card_custom_config":
            case "bos_card_yzjconifg":

                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "CallBack_showAddCardForm"));
                break;
            // Handled like the configuration types above: modal, with the same close callback.
            case "bos_card_usercenterconfig":

                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "CallBack_showAddCardForm"));
                break;
            case "bos_card_custom":
            case "bos_card_quicklaunch":
            case "bos_card_billstats":
            case "bos_card_billstats_list":
            case "bos_card_workflow":
            case "bos_card_msgcenter":
            case "bos_card_qing":
            case "bos_card_yzj_subscribe":
            case "bos_card_usercenter":
                // Display card types open inside the grid container and are told their card id and
                // the design flag.
                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                // showAllCardForm passes the stored id so existing cards keep it; only new cards
                // draw a fresh one.
                if (strNewCardIndex == null) {
                    strNewCardIndex = getNewCardIndex();
                }

                fsp.getOpenStyle().setTargetKey(CTRL_GRIDCONTAINER);
                fsp.getOpenStyle().getCustParam().put("cardId", strNewCardIndex);

                // The design flag reaches the card form as the string "1" or "0".
                String strIfDesignMode = null;
                if (ifDesignMode) {
                    strIfDesignMode = "1";
                } else {
                    strIfDesignMode = "0";
                }
                fsp.getOpenStyle().getCustParam().put("ifDesignMode", strIfDesignMode);

                break;
            // Unknown types keep their default show type and return the index passed in.
            default:
                break;
        }
        return strNewCardIndex;
    }

    /**
     * Only quick-launch cards get an extra parameter, cardRefresh set to "false"; every other type
     * is left unchanged.
     */
    private void setCustomParam(FormShowParameter fsp, String cardType, Map<String, Object> pReturnMap) {
        switch (cardType) {
            case "bos_card_quicklaunch":
                fsp.getOpenStyle().getCustParam().put("cardRefresh", "false");
                break;
            default:
                break;
        }
    }


    /**
     * Shows the forms of all given cards.
     */
    public void showAllCardForm(Map<String, String> allCardConfigMap, boolean ifDesignMode) {
        // Re-creates each card's form from its cached config using the card's existing id, then
        // records the page id of every card in one update.
        Map<String, String> newCardPageMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : allCardConfigMap.entrySet()) {
            String cardId = entry.getKey();
            String strConfigMap = entry.getValue();
            Map<String, Object> configMap = SerializationUtils.fromJsonString(strConfigMap, Map.class);
            String cardType = (String) configMap.get("cardType");

            FormShowParameter fsp = new FormShowParameter();

            fsp.setSendToClient(true);
            setFormId(fsp, configMap);

            // The return value is not needed, because the stored card id is passed in and comes
            // back unchanged.
            setShowType(fsp, cardType, cardId, ifDesignMode);
            setCustomParam(fsp, cardType, configMap);

            if ("bos_card_quicklaunch".equals(cardType)) {
                // Quick-launch cards receive an empty noPermMenuMap.
                Map<String, Set<String>> noPermMenuMap = new HashMap<>();
                fsp.setCustomParam("noPermMenuMap", noPermMenuMap);
            }

            // A card whose form fails to show is logged and skipped so the other cards still
            // appear; its page id is recorded all the same.
            try {
                this.getView().showForm(fsp);
            } catch (Exception ex) {
                logger.error("\u663e\u793a\u8868\u5355\u51fa\u73b0\u5f02\u5e38\uff01", ex);
            }

            newCardPageMap.put(cardId, fsp.getPageId());
        }

        updateCardPageMap(newCardPageMap);
    }

    public void resetGridContainerLayout(String layout) {
        GridContainer gc = this.getView().getControl(CTRL_GRIDCONTAINER);
        // Replaces the layout of the grid on the client with the given layout string.
        gc.reset(layout);
    }

    /**
     * Picks the scheme for the user: the cached one, then the user scheme,
     * then the group scheme, then the system default scheme.
     */
    private DynamicObject getCurUserSuitableScheme(Long userId) {
        DynamicObject schemeObj = null;
        String selFields = "id,layout,schemetype,ismultiorg";
        boolean isMainPage = CardUtils.isMainPage(this.getView());
        // Caches the main-page flag before any return, so it is stored on every path.
        this.getPageCache().put(PGCACHE_ISMAINPAGE, Boolean.toString(isMainPage));

        String strSchemeId = this.getPageCache().get("pgCache_currentScheme");
        // The cached scheme wins only if a record with that id still exists.
        if (StringUtils.isNotEmpty(strSchemeId) && (CardUtils.isHaveSchemeRecord(strSchemeId))) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(strSchemeId)), "portal_scheme", selFields);
        }

        // A user scheme is looked up with the filter that matches the org mode: ismultiorg "1" in
        // multi-org mode, "0" otherwise.
        boolean isMultiOrgMode = CardUtils.isMultiOrgMode();
        List<QFilter> isMultiOrgFilter = Collections.singletonList(new QFilter("ismultiorg", QCP.equals, "1"));
        List<QFilter> isSingleOrgFilter = Collections.singletonList(new QFilter("ismultiorg", QCP.equals, "0"));
        if (isMultiOrgMode) {
            schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, selFields, isMultiOrgFilter, isMainPage, getView());
        } else {
            schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, selFields, isSingleOrgFilter, isMainPage, getView());
        }

        if (schemeObj != null) {
            return schemeObj;
        }

        // A group scheme is the next fallback after the user's own scheme.
        Long schemeId = CardUtils.getGroupSchemeId(userId, getView());
        if (schemeId != null) {
            return BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme", selFields);
        }

        // System default scheme: the one matching the org mode first, then the other mode.
        // Example: in single-org mode with only a multi-org default, the second lookup returns it.
        // The result is null if neither exists.
        if (isMultiOrgMode) {
            schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isMultiOrgFilter, isMainPage, getView());
            if (schemeObj == null) {
                schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isSingleOrgFilter, isMainPage, getView());
            }
        } else {
            schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isSingleOrgFilter, isMainPage, getView());
            if (schemeObj == null) {
                schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isMultiOrgFilter, isMainPage, getView());
            }
        }

        return schemeObj;

    }

    /**
     * Reloads the grid container layout and all cards from the given scheme.
     */
    public void refreshGridContainer(DynamicObject schemeObj) {
        // The defaults matter only when schemeObj is null, and then the empty layout makes the
        // method return early.
        String layout = null;
        Long schemeId = 0L;
        String schemeType = "";

        if (schemeObj != null) {
            layout = schemeObj.getString("layout");
            schemeId = schemeObj.getLong("id");
            schemeType = schemeObj.getString("schemetype");
        }

        // A missing scheme or empty layout leaves the grid, the caches and the shown cards
        // untouched.
        if (StringUtils.isEmpty(layout)) {
            return;
        }

        // The backslash replacement is applied before the layout reaches either the control or the
        // cache.
        layout = CardUtils.replaceBackSlach(layout);
        resetGridContainerLayout(layout);

        // These three entries are what confirmCallBack, doFinish, checkCanEdit and showItemControl
        // read later.
        this.getPageCache().put("pgCache_grid_layout", layout);
        this.getPageCache().put("pgCache_currentScheme", String.valueOf(schemeId));
        this.getPageCache().put("pgCache_currentSchemeType", schemeType);

        showItemControl(true);

        DynamicObject[] arrDObj = CardUtils.loadAllMainPageCardConfig(schemeId);
        Map<String, String> allCardConfig = new HashMap<>();
        for (DynamicObject cardObj : arrDObj) {
            String cardId = cardObj.getString("cardid");
            String configStr = cardObj.getString("config");
            // Each stored config is converted with convertToPureJson before parsing.
            configStr = CardUtils.convertToPureJson(configStr);
            Map<String, String> configMap = null;
            try {
                configMap = SerializationUtils.fromJsonString(configStr, Map.class);
            } catch (Exception ex) {
                logger.error("\u5361\u7247\u914d\u7f6e\u5b58\u5728\u95ee\u9898\uff0c\u5bfc\u81f4\u52a0\u8f7d\u4e3a\u7a7a\uff1a", ex);
                continue;
            }
            String mapEntryStr = "";
            // A title in the config wins unless it is empty or "[]", and it is wrapped as a zh_CN
            // entry. Example: "Orders" becomes "[zh_CN=Orders]". Otherwise the title comes from
            // the card's localized cardtitle field.
            String cardTitleInCfgStr = configMap.get("cardtitle");
            if (StringUtils.isNotEmpty(cardTitleInCfgStr) && (!"[]".equals(cardTitleInCfgStr))) {
                mapEntryStr = "[zh_CN" + "=" + cardTitleInCfgStr + "]";
            } else {
                // fall back to the localized title stored on the card
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue) cardObj.get("cardtitle");
                mapEntryStr = CardUtils.getMapEntryStrFromOrmLocaleValue(ormLocaleValue);
            }
            configMap.put("cardtitle", mapEntryStr);

            configStr = SerializationUtils.toJsonString(configMap);
            allCardConfig.put(cardId, configStr);
        }
        // Cards are shown in view mode, then the config cache is replaced as a whole with this
        // scheme's cards.
        showAllCardForm(allCardConfig, false);
        setAllCardConfigCache(allCardConfig);

    }

    /**
     * Reloads the grid container from the scheme suitable for the current user.
     */
    public void refreshGridContainer() {
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        // Picks the scheme through the fallback chain; a null result makes the overload return
        // without changes.
        DynamicObject schemeObj = getCurUserSuitableScheme(userId);
        refreshGridContainer(schemeObj);
    }

    private void setAllCardConfigCache(Map<String, String> allCardConfigMap) {
        String jsonStr = SerializationUtils.toJsonString(allCardConfigMap);
        this.getPageCache().put(CACHE_ALLCARDCONFIG, jsonStr);
    }

    private String getNewCardIndex() {
        // Ids come from the bos_mainpagecardconfig entity, the same entity addCardsToLayout draws
        // ids from.
        long lNewCardId = ORM.create().genLongId("bos_mainpagecardconfig");
        return String.valueOf(lNewCardId);
    }

    /**
     * Cached card configs, keyed by cardId.
     */
    public Map<String, String> getAllCardConfigMap() {
        // The map is parsed from the cache; a missing entry is replaced by an empty map, which is
        // also cached.
        Map<String, String> allCardConfigMap = null;

        String cacheStr = this.getPageCache().get(CACHE_ALLCARDCONFIG);
        if (StringUtils.isNotEmpty(cacheStr)) {
            allCardConfigMap = SerializationUtils.fromJsonString(cacheStr, Map.class);
        } else {
            allCardConfigMap = new HashMap<>();
            setAllCardConfigCache(allCardConfigMap);
        }

        return allCardConfigMap;
    }

    /**
     * Marks a card as deleted; it is removed when editing ends.
     */
    public void deleteCard(String cardId) {
        // Ids are only appended; the list is emptied by editEnd, editCancel and reset.
        List<String> tempDelIds = getTempDelIds();
        tempDelIds.add(cardId);

        updateTempDelIds(tempDelIds);
    }

    /**
     * The list is parsed from the cached JSON, so changes to it stay only after updateTempDelIds
     * writes it back; a missing entry is initialized as an empty list.
     */
    public List<String> getTempDelIds() {
        List<String> result = null;
        String tempDelStr = this.getPageCache().get(CACHE_TEMPDEL);
        if (StringUtils.isEmpty(tempDelStr)) {
            result = new ArrayList<>();
            this.getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(result));
        } else {
            result = SerializationUtils.fromJsonString(tempDelStr, List.class);
        }

        return result;
    }

    public void updateTempDelIds(List<String> tempDelIds) {
        this.getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(tempDelIds));
    }

    /**
     * Same get-or-initialize pattern as getTempDelIds; changes need setCardPageMap to be kept.
     */
    public Map<String, String> getCardPageMap() {
        Map<String, String> result = null;
        String cardPageMapStr = this.getPageCache().get(CACHE_CARDID_PAGEID_MAP);
        if (StringUtils.isEmpty(cardPageMapStr)) {
            result = new HashMap<>();
            this.getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(result));
        } else {
            result = SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
        }

        return result;
    }

    public void setCardPageMap(Map<String, String> pCardPageMap) {
        this.getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(pCardPageMap));
    }

    /**
     * Works on the page cache of the given view instead of this plugin's, and writes the updated
     * map back at once.
     */
    public static void updateCardIdPageIdMap(IFormView pMainFormView, String cardId, String pageId) {
        IPageCache pageCache = pMainFormView.getService(IPageCache.class);
        String cardPageMapStr = pageCache.get(CACHE_CARDID_PAGEID_MAP);
        Map<String, String> cardPageMap = null;
        if (StringUtils.isEmpty(cardPageMapStr)) {
            cardPageMap = new HashMap<>();
            pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
        } else {
            cardPageMap = SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
        }

        cardPageMap.put(cardId, pageId);
        pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
    }

    /**
     * Reads the map, adds or replaces one entry, and writes the map back.
     */
    public void updateCardPageMap(String cardId, String pageId) {
        Map<String, String> cardPageMap = getCardPageMap();

        cardPageMap.put(cardId, pageId);
        setCardPageMap(cardPageMap);
    }

    /**
     * Merges the entries; a card id already present gets the new page id.
     */
    public void updateCardPageMap(Map<String, String> newCardIdPageIdMap) {
        Map<String, String> cardPageMap = getCardPageMap();

        cardPageMap.putAll(newCardIdPageIdMap);
        setCardPageMap(cardPageMap);
    }

    /**
     * Switches the grid container to design mode.
     */
    public void changeToDesignMode() {
        // Puts the grid in design mode, shows the matching menu items, and re-shows every cached
        // card with the design flag "1".
        GridContainer gridContainer = this.getView().getControl(CTRL_GRIDCONTAINER);
        gridContainer.setDesignMode(true);
        showItemControl(false);
        this.showAllCardForm(getAllCardConfigMap(), true);
        showGuide();
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        // The administrator check runs only without the modify right. The grid's
        // default-visibility flag is on for users with that right or administrators.
        boolean isSuperAdmin = false;
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
        if (!hasPerm) {
            isSuperAdmin = PermissionServiceHelper.isAdminUser(userId.longValue(), AdminType.Administrator);
        }

        if (!hasPerm && !isSuperAdmin) {
            gridContainer.setIsDefaultVisible(false);
        } else {
            gridContainer.setIsDefaultVisible(true);
        }

    }

    /**
     * Shows the design mode guide picture once per user and page kind.
     */
    private void showGuide() {

        Long userId = Long.valueOf(RequestContext.get().getUserId());

        DynamicObject dObj = null;
        // With no record for the user, no guide is shown.
        dObj = BusinessDataServiceHelper.loadSingle("bos_user_isfirstlogin", "id,mainpage,appmainpage", new QFilter[]{new QFilter("user", QCP.equals, userId)});

        if (dObj == null) {
            return;
        }

        boolean isMainPage = CardUtils.isMainPage(getView());
        String fieldName = null;
        if (isMainPage) {
            fieldName = "mainpage";
        } else {
            fieldName = "appmainpage";
        }
        // A null or false flag is set to true and saved before the picture is shown, so the guide
        // appears once per user for each page kind (mainpage or appmainpage).
        if (dObj.get(fieldName) == null || !dObj.getBoolean(fieldName)) {

            dObj.set(fieldName, Boolean.TRUE);

            SaveServiceHelper.save(dObj.getDataEntityType(), new Object[]{dObj});

            String[] urls = new String[1];
            urls[0] = "/private/card_guide_GIF.png";

            Lang lang = RequestContext.get().getLang();
            // non-Chinese languages get the English picture
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                urls[0] = "/images/pc/other/card_guide_English-GIF.png-600\u00d7500.gif";
            }
            HashMap<String, Object> jo = new HashMap<>();
            jo.put("showToolbar", Boolean.FALSE);
            jo.put("canOperate", Boolean.FALSE);
            jo.put("urls", urls);
            jo.put("activeIndex", 0);

            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            // Asks the client to open a picture viewer on the single URL, without a toolbar and
            // without operations.
            proxy.addAction("showPictureView", jo);
        }

    }

    public void trigger() {
        this.refreshGridContainer();
    }

    /**
     * Ends editing: drops deleted cards and saves the layout into the given scheme.
     */
    public void editEnd(SchemeType schemeType, String layout, Long modifyCurSchemeId) {

        // A disabled scheme blocks the save with a tip; nothing is cleared and the grid stays in
        // design mode.
        if (isSchemeDisabled(schemeType, modifyCurSchemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u65b9\u6848\u5df2\u7981\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\uff01", "GridContainerPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        Map<String, String> allCardConfigMap = getAllCardConfigMap();
        Map<String, String> deletedCardConfigMap = new HashMap<>(16);

        List<String> tempDelIds = getTempDelIds();
        Map<String, String> cardPageMap = getCardPageMap();
        // Each pending deletion is taken out of the config map and the card page map; its config
        // is kept for doOtherThing.
        for (String tempDelId : tempDelIds) {
            String cardConfig = allCardConfigMap.remove(tempDelId);
            deletedCardConfigMap.put(tempDelId, cardConfig);
            cardPageMap.remove(tempDelId);
        }

        // The caches are updated and the pending list is cleared before saving, whatever the save
        // result.
        this.setAllCardConfigCache(allCardConfigMap);
        this.setCardPageMap(cardPageMap);
        this.updateTempDelIds(new ArrayList<>());

        CardUtils cardUtils = new CardUtils(this.getView(), this.getPageCache(), this.getModel(), logger);
        // modifyCurSchemeId is null when saving a new user scheme or the system default scheme,
        // and set when overwriting the current one.
        boolean result = cardUtils.saveMainPageInfo(schemeType, layout, allCardConfigMap, modifyCurSchemeId, null);

        // Only a successful save leaves design mode and re-shows the cards with the design flag
        // "0".
        if (result) {
            this.showAllCardForm(allCardConfigMap, false);

            GridContainer gridContainer = this.getView().getControl(CTRL_GRIDCONTAINER);
            gridContainer.setDesignMode(false);
            showItemControl(true);
        }
        // Deleted cards are reported even when the save failed.
        doOtherThing(deletedCardConfigMap);
    }


    /**
     * Whether the scheme to be saved is disabled: the given scheme, or else the user's own scheme for this page.
     */
    private boolean isSchemeDisabled(SchemeType schemeType, Long modifyCurSchemeId) {
        // The user id is taken from the request context and parsed as a long for the creator
        // filter.
        String userIdStr = RequestContext.get().getUserId();
        long userId = Long.parseLong(userIdStr);

        QFilter userFilter = new QFilter("creator", QCP.equals, userId);
        QFilter disableFilter = new QFilter("enable", QCP.equals, false);
        QFilter customFilter = new QFilter("schemetype", QCP.equals, SchemeType.UserScheme);

        // With a given id, only that record's enable flag decides; the user and page filters are
        // not applied.
        if (modifyCurSchemeId != null) {
            QFilter curScheFilter = new QFilter("id", QCP.equals, modifyCurSchemeId);
            QFilter filter = disableFilter.copy().and(curScheFilter);
            boolean exists = QueryServiceHelper.
                    exists("portal_scheme", new QFilter[]{
                            filter
                    });

            if (exists) {
                return true;
            }
            return false;
        }

        // Without an id, looks for a disabled user scheme created by this user for the same page
        // type; app pages also match the app id and custom pages the form number.
        QFilter filter = disableFilter.and(customFilter).and(userFilter).and(new QFilter("pagetype", QCP.equals, CardUtils.getPageType(this.getView())));
        if ("app".equals(CardUtils.getPageType(this.getView()))) {
            filter.and(new QFilter("bizapp", QCP.equals, CardUtils.getAppIdFromView(this.getView())));
        } else if ("custom".equals(CardUtils.getPageType(this.getView()))) {
            filter.and(new QFilter("formnum", QCP.equals, this.getView().getEntityId()));
        }

        boolean exists = QueryServiceHelper.
                exists("portal_scheme", new QFilter[]{
                        filter
                });

        if (exists) {
            return true;
        }
        return false;

    }

    /**
     * Routes the finished layout. Set-default asks for confirmation; a user with the modify right
     * on a system or group scheme chooses the current or a personal scheme; everyone else saves a
     * personal scheme directly.
     */
    private void doFinish(String layout, boolean isSetDefault) {
        // Cached so the confirm answers in confirmCallBack can save this layout.
        this.getPageCache().put("pgCache_grid_layout", layout);

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String curSchemeType = this.getPageCache().get("pgCache_currentSchemeType");
        boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);
        // save as the system default scheme
        if (isSetDefault) {
            this.getView().showConfirm(ResManager.loadKDString("\u786e\u5b9a\u8981\u5c06\u5f53\u524d\u5e03\u5c40\u8bbe\u4e3a\u7cfb\u7edf\u9ed8\u8ba4\u5417\uff1f", "GridContainerPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener
                    (CONFIRMCALLBACKID_SET_DEFAULT, this));
        }
        // users with the right choose between the current scheme and a personal one
        else if (hasModifyPerm && (SchemeType.SysDefScheme.getValue().equals(curSchemeType) || SchemeType.GroupScheme.getValue().equals(curSchemeType))) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u5f53\u524d\u65b9\u6848", "GridContainerPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("\u4e2a\u6027\u5316\u65b9\u6848", "GridContainerPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u53d6\u6d88", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));

            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            String msg = ResManager.loadKDString("\u60a8\u6709\u6743\u8bbe\u7f6e\u9996\u9875\u5e03\u5c40\uff0c\u76f4\u63a5\u4fee\u6539\u5f53\u524d\u65b9\u6848\u8fd8\u662f\u4fee\u6539\u4e2a\u6027\u5316\u65b9\u6848\uff1f", "GridContainerPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]);
            // Custom labels map the Yes, No and Cancel results to current scheme, personal scheme
            // and cancel; the answer returns under CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM.
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, new ConfirmCallBackListener(CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM, this), btnNameMaps);
        }
        // save as the user's own scheme
        else {
            this.editEnd(SchemeType.UserScheme, layout, null);
        }
    }

    private void doOtherThing(Map<String, String> deletedCardConfigMap) {
        // Only the Qing step runs here.
        this.doQingThing(deletedCardConfigMap);
    }

    /**
     * Tells the Qing service about deleted Qing cards.
     */
    private void doQingThing(Map<String, String> deletedCardConfigMap) {
        // Collects deleted cards of type bos_card_qing, keyed by card id with their raw config
        // JSON; no service call is made when there are none.
        Map<String, String> deletedQingCardConfig = new HashMap<>();

        Iterator<Map.Entry<String, String>> it = deletedCardConfigMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String cardConfigJson = entry.getValue();
            Map<String, String> oneCardConfigMap = SerializationUtils.fromJsonString(cardConfigJson, Map.class);
            String cardType = oneCardConfigMap.get("cardType");
            if ("bos_card_qing".equals(cardType)) {
                deletedQingCardConfig.put(entry.getKey(), cardConfigJson);
            }
        }

        if (deletedQingCardConfig.size() > 0) {
            DispatchServiceHelper.invokeBOSService("qing", "QingService", "removeCardFromHomepage", new Object[]{deletedQingCardConfig});
        }
    }

    /**
     * Cancels editing and discards pending deletions.
     */
    public void editCancel() {
        // Discards pending deletions and reloads from the saved scheme, dropping unsaved layout
        // changes and new cards.
        this.updateTempDelIds(new ArrayList<>());
        showItemControl(true);
        refreshGridContainer();
    }

    @Override
    public void customEvent(CustomEventArgs event) {
        // Nothing happens for any key, this one included.
        if (event.getKey().equals("refreshFromGridContainer")) {
            return;
        }
    }

    /**
     * Publishes cards to the user's main page scheme.
     */
    public void dynamicAddCards(String cardType, List<CardInfo> cardInfoList, IFormView view) {

        // Returns silently on an empty type, an empty list, a null view or an unsupported card
        // type.
        if (StringUtils.isEmpty(cardType) || cardInfoList == null || cardInfoList.isEmpty()) {
            return;
        }
        if (view == null) {
            return;
        }

        // Eight display card types are accepted; configuration types are not.
        List<String> typeList = new ArrayList<>();
        typeList.add("bos_card_quicklaunch");
        typeList.add("bos_card_billstats");
        typeList.add("bos_card_billstats_list");

        typeList.add("bos_card_yzj_subscribe");

        typeList.add("bos_card_workflow");
        typeList.add("bos_card_qing");

        typeList.add("bos_card_custom");
        typeList.add("bos_card_usercenter");

        if (!typeList.contains(cardType)) {
            return;
        }

        IFormView mainView = view.getMainView();

        // Without a main view nothing is saved; the failure is logged and the user gets a message.
        if (mainView == null) {
            logger.error("\u83b7\u53d6\u9996\u9875FormView\u5931\u8d25\uff0c\u65e0\u6cd5\u53d1\u5e03\u5361\u7247\u5230\u9996\u9875\uff01");
            view.showMessage(ResManager.loadKDString("\u5f53\u524d\u9875\u9762\u4e0b\u65e0\u6cd5\u83b7\u53d6\u5230\u9996\u9875\u7684FormView\uff01 \u8bbe\u8ba1\u5668\u4e2d\u9884\u89c8\u8868\u5355\u4f1a\u51fa\u73b0\u6b64\u60c5\u51b5\uff0c\u8bf7\u5728\u83dc\u5355\u4e0b\u4f7f\u7528\u5f53\u524d\u8868\u5355\uff01", "GridContainerPlugin_8", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        IPageCache mainPageCache = mainView.getService(IPageCache.class);
        // CardUtils is built on the main view's cache and model, so the save works on the main
        // page's state.
        CardUtils cardUtils = new CardUtils(mainView, mainPageCache, mainView.getModel(), logger);

        String layoutStr = CardUtils.getNewLayoutInMainpageCache(mainView);
        // save the main page's cached layout as the user scheme first
        cardUtils.saveMainPageInfo(SchemeType.UserScheme, layoutStr, SerializationUtils.fromJsonString(mainPageCache.get(CACHE_ALLCARDCONFIG), Map.class), null, null);

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String curSchemeId = mainPageCache.get("pgCache_currentScheme");
        // The main page's cached scheme id is tried first; if no record is found, a user scheme
        // created by this user is loaded instead.
        DynamicObject layoutObj = BusinessDataServiceHelper.loadSingle(curSchemeId, "portal_scheme");
        if (layoutObj == null) {
            layoutObj = BusinessDataServiceHelper.loadSingle("portal_scheme", "layout,user,pagetype,schemetype,modifier,modifytime", new QFilter[]{
                    new QFilter("creator", QCP.equals, userId),
                    new QFilter("schemetype", QCP.equals, SchemeType.UserScheme)
            });
        }
        StringBuilder layout = new StringBuilder(layoutObj.getString("layout"));
        // The layout builder is extended in place; the returned ids follow cardInfoList order.
        List<Long> cardIdList = addCardsToLayout(layout, cardInfoList);

        layoutObj.set("layout", layout.toString());
        layoutObj.set("user", userId);
        layoutObj.set("pagetype", "main");
        // The scheme is marked as edited, set to the main page type, and stamped with this user as
        // modifier and the current time.
        layoutObj.set("isedit", true);
        layoutObj.set("modifier", userId);
        layoutObj.set("modifytime", TimeServiceHelper.now());

        SaveServiceHelper.save(layoutObj.getDataEntityType(), new Object[]{layoutObj});

        Object[] cardsConfig = new Object[cardInfoList.size()];
        IDataEntityType type = null;
        for (CardInfo cardInfo : cardInfoList) {
            String configStr = SerializationUtils.toJsonString(cardInfo.getConfig());
            DynamicObject newDObj = null;
            newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
            // One config record per card at the card's index, with the generated card id, the card
            // type, the serialized config and the scheme's id.
            newDObj.set("cardid", cardIdList.get(cardInfoList.indexOf(cardInfo)));
            newDObj.set("user", userId);
            newDObj.set("cardtype", cardType);
            newDObj.set("config", configStr);
            newDObj.set("mainpagelayout", layoutObj.getLong("id"));

            cardsConfig[cardInfoList.indexOf(cardInfo)] = newDObj;
            type = newDObj.getDataEntityType();
        }
        // Saved as one batch using the entity type of the records, which all share
        // bos_mainpagecardconfig.
        SaveServiceHelper.save(type, cardsConfig);
        GridContainer grid = mainView.getControl(CTRL_GRIDCONTAINER);
        // Triggers the main grid, then sends the main view's pending actions through this view.
        grid.triggerContainer();
        view.sendFormAction(mainView);
    }

    /**
     * Appends the cards to the layout in place and returns their new card ids.
     */
    private List<Long> addCardsToLayout(StringBuilder layout, List<CardInfo> cardInfoList) {
        String layoutStr = layout.toString();

        List<Long> cardIdList = new ArrayList<>(cardInfoList.size());
        // All ids are drawn in one call, one per card.
        long[] newCardIds = ORM.create().genLongIds("bos_mainpagecardconfig", cardInfoList.size());
        int i = 0;
        List<Map<String, Object>> cardList = null;
        for (CardInfo cardInfo : cardInfoList) {
            // The layout is re-parsed on each pass from the string that already holds the cards
            // added before. Example: two 4x1 cards, where the second slot is computed with the
            // first one already in the list.
            cardList = SerializationUtils.fromJsonString(layoutStr, List.class);

            int w = cardInfo.getW();
            int h = cardInfo.getH();
            HashMap<String, Object> cardConfig = new HashMap<>();
            cardConfig = CardUtils.getLayoutForNewCard(layoutStr, w, h);
            Map<String, Object> newCard = new HashMap<>();
            newCard.put("x", cardConfig.get("x"));
            newCard.put("y", cardConfig.get("y"));
            newCard.put("w", cardConfig.get("w"));
            newCard.put("h", cardConfig.get("h"));
            long newCardId = newCardIds[i];
            newCard.put("i", String.valueOf(newCardId));
            newCard.put("moved", false);
            newCard.put("static", false);


            cardList.add(newCard);
            cardIdList.add(newCardId);

            layoutStr = SerializationUtils.toJsonString(cardList);

            i++;
        }

        // Replaces the builder's contents, so the caller's StringBuilder holds the extended
        // layout.
        layout = layout.replace(0, layout.length(), layoutStr);

        return cardIdList;
    }

}
