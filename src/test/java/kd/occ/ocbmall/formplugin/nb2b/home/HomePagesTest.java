/*
 * Covers the mall home page, the home top bar and the user info panel, which share one login
 * context of channel and supplier. BASE seeds users 1 and 2 in org 10, org 11 disabled, five
 * supplier authorizations across channels 100 and 101, and user 1's channel bindings. It also
 * gives user 1 three query permissions, carts and an attention row. MENUS adds a menu tree and a
 * metadata row that makes form st check permission. Each test runs a fresh Runner and asserts on
 * its transcript.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class HomePagesTest {
    private static final String BASE = "data {\"bos_user\": [{\"id\": 1, \"name\": \"u\", \"org\": 10, \"enable\": true, \"picturefield\": \"/a/1.png?v=2\"},"
            + "{\"id\": 2, \"name\": \"v\", \"org\": 10, \"enable\": true}], \"bos_org\": [{\"id\": 10, \"enable\": \"1\"}, {\"id\": 11, \"enable\": \"0\"}],"
            + "\"ocdbd_channel\": [{\"id\": 100, \"name\": \"c100\"}, {\"id\": 101, \"name\": \"c101\"}, {\"id\": 102, \"name\": \"c102\", \"status\": \"B\", \"enable\": \"1\"}],"
            + "\"ocdbd_channel_authorize\": [{\"id\": 200, \"name\": \"s200\", \"orderchannel\": 100, \"saleorg\": 10, \"enable\": \"1\", \"isdefault\": true},"
            + "{\"id\": 201, \"name\": \"s201\", \"orderchannel\": 101, \"saleorg\": 10, \"enable\": \"1\"},"
            + "{\"id\": 202, \"name\": \"s202\", \"orderchannel\": 101, \"saleorg\": 10, \"enable\": \"1\", \"isdefault\": true},"
            + "{\"id\": 203, \"name\": \"s203\", \"orderchannel\": 101, \"saleorg\": 11, \"enable\": \"1\", \"isdefault\": true},"
            + "{\"id\": 204, \"name\": \"s204\", \"orderchannel\": 101, \"saleorg\": 10, \"salechannel\": 102, \"enable\": \"1\"}],"
            + "\"ocdbd_channeluser\": [{\"user\": 1, \"channel\": 100}, {\"user\": 1, \"channel\": 101}],"
            + "\"perm_userperm\": [{\"user\": 1, \"app\": \"ocbmall\", \"form\": \"ocbmall_shopcar\", \"permitem\": \"cp_query\"},"
            + "{\"user\": 1, \"app\": \"ocbmall\", \"form\": \"ocbmall_quickorder\", \"permitem\": \"cp_query\"},"
            + "{\"user\": 1, \"app\": \"ocbmall\", \"form\": \"st\", \"permitem\": \"cp_query\"}],"
            + "\"ocepfp_cart\": [{\"user\": 1}, {\"user\": 1}, {\"user\": 2}], \"ocdbd_item_attention\": [{\"user\": 1}],"
            + "\"mdr_item_class\": [{\"id\": 300, \"number\": \"1\", \"name\": \"A\", \"enable\": \"1\"}],"
            + "\"sql\": [\"create table t_meta_entity (fnumber varchar, fdata varchar, fkey varchar, ftype int)\"]}";
    /**
     * Only menus 2 and 3 survive under group 1. 4 is hidden, 5 is black, 6 has isshowmenu false, 7
     * and 8 are filtered forms, and 10 is an empty group. Menu 2 passes filterSchemeId 7 through
     * its params.
     */
    private static final String MENUS = "data {\"bos_devportal_bizapp\": [{\"id\": 9, \"number\": \"ocbmall\"}], \"bos_devportal_appmenu\": ["
            + "{\"id\": 1, \"bizapp\": \"ocbmall\", \"parent\": 9, \"name\": \"g\"},"
            + "{\"id\": 2, \"bizapp\": \"ocbmall\", \"parent\": 1, \"name\": \"list\", \"formid\": \"so\", \"paramtype\": \"ListShowParameter\", \"params\": \"{\\\"filterSchemeId\\\": \\\"7\\\"}\"},"
            + "{\"id\": 3, \"bizapp\": \"ocbmall\", \"parent\": 1, \"name\": \"statement\", \"formid\": \"st\"},"
            + "{\"id\": 4, \"bizapp\": \"ocbmall\", \"parent\": 1, \"name\": \"hidden\", \"formid\": \"h\", \"hidden\": true},"
            + "{\"id\": 5, \"bizapp\": \"ocbmall\", \"parent\": 1, \"name\": \"black\", \"formid\": \"b\", \"black\": true},"
            + "{\"id\": 6, \"bizapp\": \"ocbmall\", \"parent\": 1, \"name\": \"noshow\", \"formid\": \"n\", \"params\": \"{\\\"isshowmenu\\\": \\\"false\\\"}\"},"
            + "{\"id\": 7, \"bizapp\": \"ocbmall\", \"parent\": 9, \"name\": \"gray\", \"formid\": \"gated_launch_user\"},"
            + "{\"id\": 8, \"bizapp\": \"ocbmall\", \"parent\": 9, \"name\": \"started\", \"formid\": \"bas_appstarted\"},"
            + "{\"id\": 10, \"bizapp\": \"ocbmall\", \"parent\": 9, \"name\": \"empty group\"}],"
            + "\"bos_appparam\": [{\"app\": \"83bfebc800003dac\", \"org\": 10, \"key\": \"checkboxfield\", \"value\": true}],"
            + "\"sql\": [\"insert into t_meta_entity values ('st', '{\\\"type\\\": \\\"occ_virtualoperation\\\", \\\"parameter\\\": "
            + "{\\\"parameter\\\": \\\"{\\\\\\\"checkpermission\\\\\\\": true}\\\"}}', 'cp_query', 13)\"]}";

    @Test
    void homePageShowsLogosAvatarBadgesLoginContextAndMenuOfPermittedForms() {
        // Tenant login config supplies the tab image and the top-left logo.
        String config = "data {\"bas_loginconfig\": [{\"key\": \"_tenant_login_config_values_\", \"localeid\": \"zh_CN\","
                + " \"value\": \"{\\\"tabimg\\\": \\\"t.png\\\", \\\"lefttoplogoimg\\\": \\\"l.png\\\"}\"}]}";
        String out = new Runner().run(BASE, MENUS, config, "login 1 100 200", "open ocbmall_home", "show");
        assertTrue(out.contains("action setSlideBillFormId [{\"formId\":\"ocbmall_itemclass\",\"dc\":\"top\"},{\"formId\":\"ocbmall_userinfo\",\"dc\":\"right\"}]"), out);
        // The avatar's query string is dropped. The cart badge is 2 and the attention badge is 1
        // for user 1's rows.
        assertTrue(out.contains("orderchannel = #100 c100\n  supplier = #200 s200\n  control attention {badge=1}\n  control homelogo {url=l.png}\n"
                + "  control navigationbar {nodes=[1:g[2:list, 3:statement]]}\n  control personimg {url=/a/1.png}\n  control shopcar {badge=2}\n  control tabimg {url=t.png}"), out);
        // User 2 lacks st permission, so menu 3 drops out. With no config rows and no avatar, the
        // logo and avatar fall back to defaults, and the cart badge counts user 2's single row.
        String denied = new Runner().run(BASE, MENUS, "login 2 100", "open ocbmall_home", "show");
        assertTrue(denied.contains("nodes=[1:g[2:list]]") && denied.contains("homelogo {url=kingdee/drp/p/staticweb/img/logo2.png}")
                && denied.contains("personimg {url=/images/pc/emotion/default_person_82_82.png}") && denied.contains("shopcar {badge=1}"), denied);
    }

    @Test
    void homeMenuOpensItsFormAndTipsWhenNoMenuOrNoForm() {
        // Opens menu 2, then tries group 1, an unknown id 99 and the fastorder node.
        String out = new Runner().run(BASE, MENUS, "login 1 100 200", "open ocbmall_home", "tree navigationbar 2", "use ocbmall_home",
                "tree navigationbar 1", "tree navigationbar 99", "tree navigationbar fastorder double");
        // The list receives the menu's filter scheme 7 plus ishasright.
        assertTrue(out.contains("opened bos_list (NewTabPage, app ocbmall) {filterSchemeId=7, ishasright=true} list of so"), out);
        // Group 1 has no form and 99 is not a menu, so each gives its own tip.
        assertTrue(out.contains("tip: 没有绑定菜单对应的页面") && out.contains("tip: 查询菜单信息失败"), out);
        assertTrue(out.contains("opened ocbsoc_saleorder (NewTabPage) {}"), out);
    }

    @Test
    void homeSwitchesChannelToItsDefaultSupplierAndSwitchesSupplier() {
        // Switching to channel 101 picks its default supplier in an enabled org. That is 202,
        // because 201 is not default and 203's org 11 is disabled. Setting the channel to null
        // leaves 101 in place.
        String out = new Runner().run(BASE, "login 1 100 200", "open ocbmall_home", "f7 orderchannel", "set orderchannel 101", "f7 supplier",
                "show", "set orderchannel null", "set supplier 201", "open ocbmall_userinfo", "show");
        // The channel F7 lists only channels bound to user 1.
        assertTrue(out.contains("f7 ocdbd_channel [id in [100, 101]]") && out.contains("f7 ocdbd_channel_authorize [orderchannel = 101]"), out);
        assertTrue(out.contains("orderchannel = #101 c101\n  supplier = #202 s202"), out);
        assertTrue(out.contains("channel = c101\n  channelid = 101\n  supplyname = s201"), out);
    }

    @Test
    void homeOpensCartAttentionSlidesAndSearchesText() {
        // User 2 on ocbmall_home still opens the cart with ishasright. An empty search opens
        // nothing.
        String out = new Runner().run(BASE, "login 2 100", "open ocbmall_home", "click shopcarpanel", "use ocbmall_home", "click attentionpanel",
                "use ocbmall_home", "click personimg", "click itemclass_ng", "search search_ng", "click search_ng", "search search_ng x y");
        assertTrue(out.contains("opened ocbmall_shopcar (NewTabPage, app ocbmall) {ishasright=true}")
                && out.contains("opened ocbmall_quickorder (NewTabPage, app ocbmall) {isfrommaintop=true}"), out);
        assertTrue(out.contains("showSlideBill {\"formId\":\"ocbmall_userinfo\"}") && out.contains("showSlideBill {\"formId\":\"ocbmall_itemclass\"}"), out);
        // Only the search with text opens quick order, and the text is passed as searchtext.
        assertTrue(out.contains("> search search_ng\n> click search_ng\n> search search_ng x y\n  [ocbmall_home] opened ocbmall_quickorder (NewTabPage, app ocbmall) {searchtext=x y}"), out);
    }

    @Test
    void homeTopFiltersSuppliersAndReloadsClassMenuAfterSwitch() {
        // On the home top bar, switching supplier reloads the class menu, which picks up class 301
        // inserted just before.
        String out = new Runner().run(BASE, "login 1 100 200", "open ocbmall_hometop", "show", "set orderchannel 101", "f7 supplier", "show",
                "data {\"mdr_item_class\": [{\"id\": 301, \"number\": \"2\", \"name\": \"B\", \"enable\": \"1\"}]}", "set supplier 201", "show");
        assertTrue(out.contains("action setSlideBillFormId [{\"formId\":\"ocbmall_userinfo\",\"dc\":\"right\"}]"), out);
        // The home top avatar is served through the attachment download URL, not the raw path.
        assertTrue(out.contains("homelogo {url=kingdee/drp/p/staticweb/img/logo2.png}") && out.contains("data=[300:A]")
                && out.contains("personimg {url=http://localhost/ierp/attachment/download.do?path=/a/1.png}"), out);
        // The supplier F7 also requires an enabled sale org and either no sale channel or an
        // audited, enabled one. That drops 203 (org 11 disabled) and 204 (channel 102 has status
        // B).
        assertTrue(out.contains("f7 ocdbd_channel_authorize [orderchannel = 101, saleorg.enable = 1, salechannel = 0 or (salechannel.status = C and (salechannel.enable = 1))]\n"
                + "    #201 s201\n    #202 s202\n>"), out);
        assertTrue(out.contains("orderchannel = #101 c101\n  supplier = #202 s202") && out.contains("supplier = #201 s201") && out.contains("data=[300:A, 301:B]"), out);
    }

    @Test
    void homeTopOpensCartSearchAndClassOnlyWithPermission() {
        // Searches with empty and then real text, reuses the text from the click panel, and clicks
        // class 300, attention, avatar and all classes.
        String out = new Runner().run(BASE, "login 1 100 200", "open ocbmall_hometop", "click shopcarpanel", "use ocbmall_hometop", "search search",
                "search search x", "use ocbmall_hometop", "click searchclickpanel", "use ocbmall_hometop", "event itemclass_ng click {\"value\": \"300\"}",
                "use ocbmall_hometop", "click attentionpanel", "use ocbmall_hometop", "click personimg",
                "click allitemclasspancel");
        assertTrue(out.contains("opened ocbmall_shopcar (MainNewTabPage, app ocbmall) {}"), out);
        // The empty search opens nothing. The search panel click reuses the last text x.
        assertTrue(out.contains("> search search\n> search search x\n  [ocbmall_hometop] opened ocbmall_quickorder (MainNewTabPage, app ocbmall) {searchtext=x}\n"
                + "> use ocbmall_hometop\n> click searchclickpanel\n  [ocbmall_hometop] opened ocbmall_quickorder (MainNewTabPage, app ocbmall) {searchtext=x}"), out);
        assertTrue(out.contains("(MainNewTabPage, app ocbmall) {classid=300}") && out.contains("(MainNewTabPage, app ocbmall) {isfrommaintop=true}")
                && out.contains("showSlideBill {\"formId\":\"ocbmall_userinfo\"}") && out.contains("showSlideBill {\"formId\":\"ocbmall_itemclass\"}"), out);
        String denied = new Runner().run(BASE, "login 2 100", "open ocbmall_hometop", "click shopcarpanel", "search search x", "event itemclass_ng click {\"value\": \"300\"}");
        // User 2 has none of these permissions: the cart gives one error and quick order gives two
        // (search and class), which is why the split length is 3. No page opens.
        assertTrue(denied.contains("error: 无购物车权限，请联系管理员") && denied.split("error: 无快速订货权限，请联系管理员").length == 3 && !denied.contains("opened"), denied);
    }

    @Test
    void userInfoShowsLoginContextSwitchesChannelAndSupplierAndLogsOut() {
        // Shows the context, switches channel and supplier through F7 dialogs, then logs out in
        // the default and then the custom portal.
        String out = new Runner().run(BASE, "data {\"dc_account\": [{\"number\": \"standin\", \"name\": \"acct\"}]}", "login 1 100 200",
                "open ocbmall_userinfo", "show", "click switch_channel", "close 101", "show", "click switch_supply", "close 201", "show",
                "click btn_logout", "portal custom", "click btn_logout");
        assertTrue(out.contains("account = acct\n  channel = c100\n  channelid = 100\n  supplyname = s200\n  username = u\n  control icon {url=/a/1.png}"), out);
        // Channel switching uses a tree F7 of bound channels. Supplier switching lists
        // authorizations of the new channel.
        assertTrue(out.contains("opened ocdbd_channeltreelistf7 (Modal) {} list of ocdbd_channel [id in [100, 101]]")
                && out.contains("opened bos_listf7 (Modal) {} list of ocdbd_channel_authorize [orderchannel = 101]"), out);
        // Closing the channel F7 with 101 moves the supplier to default 202. The supplier F7 then
        // sets 201.
        assertTrue(out.contains("channel = c101\n  channelid = 101\n  supplyname = s202") && out.contains("supplyname = s201"), out);
        // The default portal logs out with a redirect to the b2b main form. The custom portal
        // opens the plain logout url instead.
        assertTrue(out.contains("url auth/logout.do?redirect=index.html?formId=b2b_main") && out.contains("action openUrl {\"openStyle\":\"0\",\"url\":\"auth/logout.do\"}"), out);
    }
}
