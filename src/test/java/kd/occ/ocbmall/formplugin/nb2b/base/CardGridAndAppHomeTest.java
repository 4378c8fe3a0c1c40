/*
 * Drives the home-page card grid and the app home through the scripted Runner. Each test passes
 * its command lines to Runner.run in order and searches the transcript string that comes back. The
 * shared DATA fixture seeds users, permissions, two apps with menus, one editable scheme with
 * three card configs, a filter scheme and three sale orders. run() adds three commands in front of
 * the caller's lines: load the data, log in with user 1 and channel 100, and open home_page. "use"
 * selects a page that is already open, so a card page can only be used after home_page has opened
 * it.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class CardGridAndAppHomeTest {
    /**
     * Two cards, 2301 and 2302, sit side by side, each 4 wide and 2 high. The scheme row stores
     * this text with its quotes escaped, and the grid test expects it back unchanged.
     */
    private static final String LAYOUT = "[{\"i\":\"2301\",\"x\":0,\"y\":0,\"w\":4,\"h\":2},{\"i\":\"2302\",\"x\":4,\"y\":0,\"w\":4,\"h\":2}]";
    /**
     * Backticks stand in for quotes so the literal needs no escaping; the final replace turns them
     * into quotes, so no value can hold a real backtick. Only menu 2102 under group 2101 survives
     * the menu filters. Menus 2103 to 2107 are each dropped for a different flag: hidden, black,
     * isShowMenu false, the started form, and f4, whose metadata asks for a permission check. Card
     * 2301 has three stat items: a count under scheme 2401, a sum of amount in units of 10000, and
     * scheme 2499, which does not exist.
     */
    private static final String DATA = ("data {`bos_user`: [{`id`: 1, `name`: `u`, `org`: 10}, {`id`: 2, `name`: `admin`, `isadmin`: true}],"
            + "`perm_userperm`: [{`user`: 2, `form`: `portal_scheme`, `permitem`: `modify`}],"
            + "`bos_devportal_bizapp`: [{`id`: 2001, `number`: `ocbmall`, `name`: `mall`, `homenum`: `ocbmall_apphome`}, {`id`: 2002, `number`: `wftask`, `homenum`: `wf_apphome`}],"
            + "`bos_devportal_appmenu`: [{`id`: 2101, `bizapp`: `ocbmall`, `parent`: 2001, `name`: `orders`},"
            + "{`id`: 2102, `bizapp`: `ocbmall`, `parent`: 2101, `name`: `sale`, `formid`: `ocbsoc_saleorder`, `paramtype`: `ListShowParameter`},"
            + "{`id`: 2103, `bizapp`: `ocbmall`, `name`: `hidden`, `formid`: `f1`, `hidden`: true}, {`id`: 2104, `bizapp`: `ocbmall`, `name`: `black`, `formid`: `f2`, `black`: true},"
            + "{`id`: 2105, `bizapp`: `ocbmall`, `name`: `off`, `formid`: `f3`, `params`: `{\\`isShowMenu\\`:\\`false\\`}`}, {`id`: 2106, `bizapp`: `ocbmall`, `name`: `started`, `formid`: `bas_appstarted`},"
            + "{`id`: 2107, `bizapp`: `ocbmall`, `name`: `noperm`, `formid`: `f4`}],"
            + "`sql`: [`CREATE TABLE T_META_ENTITY (FNUMBER VARCHAR(80), FDATA VARCHAR(500), FKEY VARCHAR(40), FTYPE BIGINT)`,"
            + "`INSERT INTO T_META_ENTITY VALUES ('f4', '{\\`type\\`:\\`occ_virtualoperation\\`,\\`parameter\\`:{\\`parameter\\`:{\\`checkpermission\\`:true}}}', 'cp_query', 13)`],"
            + "`bos_appparam`: [{`app`: `83bfebc800003dac`, `org`: 10, `key`: `checkboxfield`, `value`: true}], `bos_commonparam`: [{`is_enable_team_work`: true}],"
            + "`bos_user_isfirstlogin`: [{`id`: 2503, `user`: 1}], `portal_usermarkedmenu`: [{`user`: 1, `bizapp`: `ocbmall`, `menu`: `2102`}],"
            + "`portal_appfeature`: [{`id`: 2801, `app`: `ocbmall`, `title`: `news`, `url`: `http://x/new`}], `bos_helpdoc`: [{`formid`: `ocdbd_channel`, `title`: `how`}],"
            + "`portal_scheme`: [{`id`: 2201, `schemetype`: `0`, `pagetype`: `main`, `ismultiorg`: `0`, `isedit`: true, `layout`: `" + LAYOUT.replace("\"", "\\\"") + "`}],"
            + "`bos_mainpagecardconfig`: [{`cardid`: 2301, `mainpagelayout`: 2201, `config`: {`cardType`: `bos_card_billstats_list`, `cardtitle`: `t`, `items`: ["
            + "{`appnum`: `ocbmall`, `entityid`: `ocbsoc_saleorder`, `schemeid`: `2401`, `menuid`: `2102`},"
            + "{`entityid`: `ocbsoc_saleorder`, `datatype`: `sum`, `sumfield`: `amount`, `unit`: `10000`, `scale`: `0.0`}, {`entityid`: `ocbsoc_saleorder`, `schemeid`: `2499`}]}},"
            + "{`cardid`: 2302, `mainpagelayout`: 2201, `config`: {`cardType`: `bos_card_quicklaunch`, `cardtitle`: `q`, `items`: [{`launchType`: `launchType_menu`, `cache_sel_appId`: `2001`, `cache_sel_menuId`: `2102`}]}},"
            + "{`cardid`: 2303, `mainpagelayout`: 2201, `config`: {`cardType`: `bos_card_msgcenter`, `cardtitle`: `m`}}],"
            + "`bos_filterscheme`: [{`id`: 2401, `filterrows`: [{`field`: `billstatus`, `cp`: `=`, `value`: `C`}]}],"
            + "`ocbsoc_saleorder`: [{`id`: 2601, `billno`: `S1`, `billstatus`: `C`, `orderchannel`: 100, `amount`: 20000, `createtime`: `2026-01-05 09:00`, `creator`: 1},"
            + "{`id`: 2602, `billstatus`: `A`, `orderchannel`: 100, `amount`: 5000}, {`id`: 2603, `billstatus`: `C`, `orderchannel`: 101, `amount`: 1000}]}").replace('`', '"');

    /**
     * A new Runner is built on every call, so no state carries from one test to the next. The
     * caller's lines are copied after the three fixed ones.
     */
    private static String run(String... lines) {
        String[] all = new String[lines.length + 3];
        all[0] = DATA;
        all[1] = "login 1 100";
        all[2] = "open home_page";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return new Runner().run(all);
    }

    @Test
    void gridShowsTheSchemeCardsAndTheStatsCountsBillsOfLoginChannel() {
        // "callback 1_false" fills the stats. After order 2604 (status C, channel 100) is
        // inserted, "callback 1_true" recounts, and the final "show" prints the new count.
        String out = run("show", "tab tabap tabpageap", "use ocbmall_card_billstats_l", "show", "callback 1_false",
                "data {\"ocbsoc_saleorder\": [{\"id\": 2604, \"billstatus\": \"C\", \"orderchannel\": 100}]}", "callback 1_true", "show");
        // Each of the three card configs of scheme 2201 opens inside the grid. The quick launch
        // card receives an empty map of menus it has no permission for.
        assertTrue(out.contains("opened ocbmall_card_billstats_l (InContainer)") && out.contains("opened ocbmall_card_quicklaunch (InContainer) {noPermMenuMap={}}")
                && out.contains("opened ocbmall_card_msgcenter (InContainer)"), out);
        assertTrue(out.contains("gridcontainerap {layout=" + LAYOUT + "}") && out.contains("reset {visible=false}"), out);
        assertTrue(out.contains("invoke gridcontainerap.refresh [{}]"), out);
        // Count under billstatus C for channel 100: only 2601 matches, because 2602 has status A
        // and 2603 is on channel 101. Sum for channel 100: (20000 + 5000) / 10000 = 2.5, shown
        // with a unit label.
        assertTrue(out.contains("iconap1 {caption=1, fc=null, fs=60, vi=true}") && out.contains("iconap2 {caption=2.5,") && out.contains("unit_2 {caption=万"), out);
        // Item 3 points at filter scheme 2499, which bos_filterscheme lacks. It therefore shows a
        // grey, smaller message instead of a number.
        assertTrue(out.contains("iconap3 {caption=筛选方案已删除，请重新配置卡片, fc=#bbbbbb, fs=18"), out);
        // After 2604 is added and recounted, the count rises from 1 to 2.
        assertTrue(out.contains("iconap1 {caption=2,"), out);
    }

    @Test
    void statOpensItsBillsInTheAppOrInTheCustomPortalAndConfiguresItems() {
        // One script covers three routes: a click in the default portal, the add button, and a
        // click after "portal custom" followed by a grid refresh.
        String out = run("use ocbmall_card_billstats_l", "click iconap1", "show", "use ocbmall_card_billstats_l", "click addbtn",
                "use home_page", "item floatmenu adjustlayout", "use ocbmall_card_billstats_l", "click iconap1", "portal custom", "use home_page",
                "item floatmenu refresh", "use ocbmall_card_billstats_l", "click iconap1");
        // In the default portal the stat opens the app's homenum page first, and the list then
        // opens inside it.
        assertTrue(out.contains("[home_page] opened ocbmall_apphome (MainNewTabPage, app ocbmall)"), out);
        // The list keeps the filter scheme and adds the login channel condition to the scheme's
        // status row.
        assertTrue(out.contains("[ocbmall_apphome] opened bos_list (MainNewTabPage, app ocbmall) {filterSchemeId=2401} list of ocbsoc_saleorder [billstatus = C, orderchannel = 100]"), out);
        assertTrue(out.contains("row 2601") && !out.contains("row 2602") && !out.contains("row 2603"), out);
        assertTrue(out.contains("opened bos_card_billstatsconfig (Modal, app ocbmall) {source=billstatslist}"), out);
        // The config dialog receives the first item's JSON in edit mode.
        assertTrue(out.contains("{configJson={\"appnum\":\"ocbmall\",\"menuid\":\"2102\",\"entityid\":\"ocbsoc_saleorder\",\"schemeid\":\"2401\"}, edit=true, index=1, source=billstatslist}"), out);
        // After switching to the custom portal, the card opens the list itself and the channel
        // condition is absent.
        assertTrue(out.contains("[ocbmall_card_billstats_l] opened bos_list (MainNewTabPage, app ocbmall) {filterSchemeId=2401} list of ocbsoc_saleorder [billstatus = C]"), out);
    }

    @Test
    void statsOfSaleOrdersFilterTheirOrderChannelId() {
        // Every orderchannel key in the fixture is renamed, so the stat filter must use
        // orderchannelid. The counts stay 1 and 2.5.
        String out = new Runner().run(DATA.replace("\"orderchannel\"", "\"orderchannelid\""), "login 1 100", "open home_page",
                "use ocbmall_card_billstats_l", "show", "click iconap1", "show");
        assertTrue(out.contains("iconap1 {caption=1,") && out.contains("iconap2 {caption=2.5,") && out.contains("orderchannelid = 100]"), out);
        assertTrue(out.contains("row 2601") && !out.contains("row 2603"), out);
    }

    @Test
    void statOfSaleOrdersAsksToRecountAfterOneIsSaved() throws InterruptedException {
        // The same Runner serves both run calls, so the home page and its cards opened by the
        // first call are still live in the second.
        Runner runner = new Runner();
        runner.run(DATA, "login 1 100", "open home_page");
        Thread.sleep(5);
        // Saving a new order and then firing the initial callback makes the card schedule a
        // recount callback.
        String out = runner.run("data {\"ocbsoc_saleorder\": [{\"id\": 2604, \"billstatus\": \"C\", \"orderchannel\": 100}]}",
                "use ocbmall_card_billstats_l", "callback 1_false");
        // The card asks the client for an asynchronous callback named 1_true with zero delay.
        assertTrue(out.contains("action addClientCallBack {\"duration\":0,\"async\":true,\"name\":\"1_true\"}"), out);
    }

    @Test
    void quickLaunchConfiguresAndLaunchesMenusAndMessageCardOpensMessageCentre() {
        // Covers the add button, launching the first quick item, and the to-read label of the
        // message card.
        String out = run("use ocbmall_card_quicklaunch", "click addbtn", "use ocbmall_card_quicklaunch", "click iconap1",
                "use ocbmall_card_msgcenter", "click label#toread");
        // The config dialog gets the saved selection as a map from menu 2102 to app 2001.
        assertTrue(out.contains("opened bos_quicklaunchconfig (Modal, app ocbmall) {hasSelMenuInfo=") && out.contains("menuMap={\"2102\":\"2001\"}}"), out);
        // The launch item opens menu 2102's list inside the app home with empty parameters, so the
        // list has no filter.
        assertTrue(out.contains("[ocbmall_apphome] opened bos_list (MainNewTabPage, app ocbmall) {} list of ocbsoc_saleorder []"), out);
        // The message centre opens under wftask, the app whose homenum is wf_apphome.
        assertTrue(out.contains("[home_page] opened wf_msg_center (MainNewTabPage, app wftask) {openPage=toRead, billFormId=wf_msg_message, tabType=2}"), out);
        // With isedit false on the scheme, the add button opens no config dialog.
        String locked = new Runner().run(DATA.replace("\"isedit\": true", "\"isedit\": false"), "login 1 100", "open home_page", "use ocbmall_card_quicklaunch", "click addbtn");
        assertFalse(locked.contains("bos_quicklaunchconfig"), locked);
    }

    @Test
    void designModeAddsAndRemovesCardsAndSavesTheUsersLayout() {
        // Enter design mode, add a card with the current layout, close the add dialogs, delete
        // card 2302, and end editing without setting a default. Design mode is then entered a
        // second time.
        String out = run("item floatmenu adjustlayout", "show", "item gridcontainerap addCard layout=" + LAYOUT,
                "close {\"cardType\":\"bos_card_billstatsconfig\"}", "close {\"cardType\":\"bos_card_msgcenter\",\"cardtitle\":\"new\"}",
                "item gridcontainerap deleteCard cardId=2302", "item gridcontainerap editEnd layout=" + LAYOUT + " isSetDefault=false",
                "show", "show entity bos_mainpagecardconfig", "item floatmenu adjustlayout");
        // A guide image is shown when design mode is first entered.
        assertTrue(out.contains("action showPictureView {\"showToolbar\":false,\"canOperate\":false,\"activeIndex\":0,\"urls\":[\"/private/card_guide_GIF.png\"]}"), out);
        assertTrue(out.contains("defaultvisible=false, designmode=true") && out.contains("adjustlayout {visible=false}"), out);
        assertTrue(out.contains("opened bos_card_addnew (Modal)") && out.contains("opened bos_card_billstatsconfig (Modal)"), out);
        // The new card is placed below the two existing 2-high cards, at x 0, y 2, with w 4 and h
        // 1.
        assertTrue(out.contains("added=[{formId=, cardId=1000019, config={w=4, x=0, h=1, y=2}}]"), out);
        assertTrue(out.contains("designmode=false") && out.contains("reset {visible=true}"), out);
        // The msgcenter card closed with a title is saved with that title. Card 2303 from the
        // scheme is kept.
        assertTrue(out.contains("cardid = 1000019\n    cardtype = bos_card_msgcenter\n    config = {\"cardtitle\":\"new\"") && out.contains("cardid = 2303\n    cardtype"), out);
        // A split length of 4 means three card rows now belong to the new layout 1000021. Card
        // 2302 appears only once, as its original row, because it was deleted before the save.
        assertTrue(out.split("mainpagelayout = 1000021").length == 4 && out.split("cardid = 2302").length == 2, out);
        // Entering design mode a second time does not show the guide again.
        assertTrue(out.indexOf("showPictureView") == out.lastIndexOf("showPictureView"), out);
    }

    @Test
    void schemeEditorsChooseDefaultCurrentOrPersonalSchemeAndDisabledSchemesStay() {
        // User 2 holds modify on portal_scheme, so saving asks a question. With isSetDefault true,
        // "yes" writes the layout into scheme 2201. With false, the three-way question is answered
        // with "no", which creates a new personal scheme.
        String out = new Runner().run(DATA, "login 2", "open home_page", "item gridcontainerap editEnd layout=[] isSetDefault=true", "confirm yes",
                "item gridcontainerap editEnd layout=[{\"i\":\"2303\"}] isSetDefault=false", "confirm no", "show entity portal_scheme");
        assertTrue(out.contains("confirm: 确定要将当前布局设为系统默认吗？") && out.contains("confirm: 您有权设置首页布局，直接修改当前方案还是修改个性化方案？ [取消, 当前方案, 个性化方案]"), out);
        // Scheme 2201 now holds the empty layout, and the later row holds the 2303 layout with
        // schemetype 1.
        assertTrue(out.matches("(?s).*2201\n.*layout = \\[]\n.*layout = \\[\\{\"i\":\"2303\"}]\n.*schemetype = 1\n.*"), out);
        // With enable false on the scheme, saving is refused with a tip even for an editor.
        String off = new Runner().run(DATA.replace("\"isedit\": true", "\"isedit\": true, \"enable\": false"), "login 2", "open home_page",
                "item gridcontainerap editEnd layout=[] isSetDefault=false", "confirm yes");
        assertTrue(off.contains("tip: 方案已禁用，不允许修改！"), off);
    }

    @Test
    void cancelResetSaveAsCustomEventAndPublishing() {
        // Deletes a card then cancels, saves, resets to default, saves as, fires a custom grid
        // event and publishes a card, all in one session.
        String out = run("item floatmenu adjustlayout", "item gridcontainerap deleteCard cardId=2302", "item gridcontainerap editCancel",
                "item gridcontainerap editEnd layout=[] isSetDefault=false", "show entity bos_mainpagecardconfig", "item floatmenu reset", "confirm yes",
                "show", "item floatmenu saveas", "use home_page", "event refreshFromGridContainer refresh",
                "publish bos_card_quicklaunch 4 1 {\"cardType\":\"bos_card_quicklaunch\",\"cardtitle\":\"pub\"}", "show");
        // editCancel undid the delete, so the saved config still contains card 2302 with its
        // title.
        assertTrue(out.contains("cardid = 2302\n    cardtype = bos_card_quicklaunch\n    config = {\"cardtitle\":\"q\"") , out);
        // Reset asks for confirmation and then hides the reset button again.
        assertTrue(out.contains("confirm: 当前布局将重置为默认布局，确定重置？") && out.contains("reset {visible=false}"), out);
        assertTrue(out.contains("opened pc_main_scheme_saveas (Modal) {}"), out);
        // The two echoed commands are adjacent, meaning the custom event printed nothing.
        assertTrue(out.contains("> event refreshFromGridContainer refresh\n> publish"), out);
        // The published card gets the next free slot below the existing cards: x 0, y 2, w 4, h 1.
        assertTrue(out.contains("\"static\":false,\"w\":4,\"moved\":false,\"x\":0,\"h\":1,\"y\":2,\"i\""), out);
    }

    @Test
    void appHomeShowsPermittedMenusFavouritesAndNewFeature() {
        // Opens the app home, then marks and unmarks menus, views the new feature and closes it.
        String out = run("callback openApp ocbmall", "show", "click navigationbar isMark=true menuId=2101", "click navigationbar isMark=false menuId=2102",
                "click navigationbar isMark=true menuId=9#hpce", "click viewfeature", "click closeappfeature", "show entity portal_userappfeature");
        assertTrue(out.contains("[home_page] opened ocbmall_apphome (MainNewTabPage, app ocbmall)"), out);
        // The sub tab of the app home hides the nav, help and insight buttons. Team work shows
        // because bos_commonparam enables it.
        assertTrue(out.contains("_submaintab_ {hideNav=true, showHelp=false, showInsight=false, showTeamWork=true}"), out);
        // Only 2101 and its child 2102 pass the menu filters. 2102 starts marked from
        // portal_usermarkedmenu.
        assertTrue(out.contains("navigationbar {marked=[2102], nodes=[home:首页, 2101:orders[2102:sale]]}"), out);
        assertTrue(out.contains("featuretitle {text=news}") && out.contains("data collect NewFeatures_view ocbmall {NewFeatures_id=2801}"), out);
        // Marking 2101 succeeds and unmarking 2102 succeeds. An id ending in #hpce is refused with
        // a tip instead.
        assertTrue(out.contains("success: 收藏成功") && out.contains("success: 取消收藏") && out.contains("tip: 帮助中心菜单不允许设置为常用菜单。"), out);
        // Viewing the feature opens its url, closing it is collected, and the stored user flag
        // becomes false.
        assertTrue(out.contains("url http://x/new") && out.contains("clicked_content=closeappfeature") && out.contains("flag = false"), out);
    }

    @Test
    void appHomeOpensMenuPagesAndHandlesTabsAndTheHomeTabCounter() {
        // Opens menu 2102, then tries a group without a form (2101), an unknown id (77) and the
        // home node, and finally closes the list tab and the app home.
        String out = run("callback openApp ocbmall", "tree navigationbar 2102", "use ocbmall_apphome", "tree navigationbar 2101",
                "tree navigationbar 77", "tree navigationbar home", "tab _submaintab_ bos_list", "tab _submaintab_ bos_list close", "show",
                "use home_page", "show cache homepage_tabap_count", "use ocbmall_apphome", "close", "show cache homepage_tabap_count");
        assertTrue(out.contains("[ocbmall_apphome] opened bos_list (MainNewTabPage, app ocbmall) {} list of ocbsoc_saleorder []"), out);
        // 2101 has no formid, so it tips to bind a page. 77 is not in the menu table, so the
        // lookup tip appears.
        assertTrue(out.contains("tip: 菜单未绑定对应的页面，请前往开发者门户菜单管理中设置。") && out.contains("tip: 查询菜单信息失败"), out);
        assertTrue(out.contains("[home_page] activity messages of ocbmall") && out.contains("[bos_list] closed"), out);
        assertTrue(out.contains("action closeWindow [{\"pageId\":"), out);
        // The home tab counter is 1 while the app home is open and drops to 0 when it closes.
        assertTrue(out.contains("homepage_tabap_count = 1") && out.contains("homepage_tabap_count = 0"), out);
    }

    @Test
    void teamWorkOnASaleOrderGivesItsCreator() {
        // The team-work panel of order 2601 reads its creator, user 1.
        String out = run("callback openApp ocbmall", "open ocbsoc_saleorder pkId=2601", "use ocbmall_apphome", "tab _submaintab_ ocbsoc_saleorder",
                "click _submaintab_ controlKey=pageTeamWork");
        // The creator name comes from bos_user and the creation time is rendered as yyyyMMdd
        // digits.
        assertTrue(out.contains("\"creatorName\":\"u\"") && out.contains("\"createDate\":\"20260105\""), out);
    }

    @Test
    void appHomeToolbarHelpTeamWorkShareInsightGuideShortcutsAndMessages() {
        // The first share click happens with no bill on the current tab. The later toolbar clicks
        // act on the channel tab opened with pkId 100.
        String out = run("callback openApp ocbmall", "click _submaintab_ controlKey=clickShare", "data {\"ocdbd_channel\": [{\"id\": 100, \"createtime\": \"2026-01-05 09:00\"}]}", "open ocdbd_channel pkId=100",
                "use ocbmall_apphome", "tab _submaintab_ ocdbd_channel", "click _submaintab_ controlKey=pageHelp",
                "click _submaintab_ controlKey=pageTeamWork", "click _submaintab_ controlKey=pageInsight", "click _submaintab_ controlKey=newGuide",
                "click _submaintab_ controlKey=clickShare", "use ocbmall_apphome", "click _submaintab_ controlKey=shortcutsSetting",
                "use ocbmall_apphome", "click taskandmsg");
        // Sharing with no bill open gives the invalid-bill tip.
        assertTrue(out.contains("tip: 无效的单据"), out);
        assertTrue(out.contains("action showHotQuestion {\"data\":[{\"title\":\"how\"}],\"entityUrl\":\"/help?formId=ocdbd_channel\""), out);
        // The share link carries the pk and form id. The appId is null because the channel form
        // was opened without an app.
        assertTrue(out.contains("\"billLink\":\"http://localhost/ierp/index.html?pkId=100&formId=ocdbd_channel&appId=null\"")
                && out.contains("\"createDate\":\"20260105\"") && out.contains("\"username\":\"u\""), out);
        assertTrue(out.contains("action showInsight {\"formId\":\"idi_float_layer\"") && out.contains("\"data\":{\"bizDataId\":\"100\",\"entityNumber\":\"ocdbd_channel\"}"), out);
        assertTrue(out.contains("action showGuide {\"pageId\":\"page"), out);
        assertTrue(out.contains("opened bos_share_form (Modal) {sharePkId=100, shareFormId=ocdbd_channel}"), out);
        assertTrue(out.contains("opened bos_advancesetting (Modal)") && out.contains("opened wf_msg_center (NewBrowserPage)"), out);
    }
}
