/*
 * Covers the mall home cards: item class tree, notice list, notice detail, scroll images and the
 * top-N chart. Each test feeds fixture data and commands to a fresh Runner and searches its
 * transcript. BASE gives user 1 the number u001, supplier authorization 200 on channel 100 and
 * sale org 10, and query permission on the notice list and one other form.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class HomeCardsTest {
    private static final String BASE = "data {\"bos_user\": [{\"id\": 1, \"name\": \"u\", \"number\": \"u001\"}],"
            + "\"ocdbd_channel_authorize\": [{\"id\": 200, \"orderchannel\": 100, \"saleorg\": 10, \"enable\": \"1\"}],"
            + "\"perm_userperm\": [{\"user\": 1, \"app\": \"ocbmall\", \"form\": \"occbo_channelannoun_dp\", \"permitem\": \"cp_query\"},"
            + "{\"user\": 1, \"app\": \"ocbmall\", \"form\": \"ocdbd_selfsalecontrol\", \"permitem\": \"cp_query\"}]}";

    /**
     * The notice is already audited, published and enabled, with scanqty 2 and user group 0.
     * `more` is pasted raw before the closing brace, so it must begin with a comma or be empty.
     */
    private static String notice(int id, String name, String time, String more) {
        return "{\"id\": " + id + ", \"number\": \"N" + id + "\", \"name\": \"" + name + "\", \"createtime\": \"" + time
                + "\", \"status\": \"C\", \"publishstatus\": \"1\", \"enable\": \"1\", \"scanqty\": 2, \"usergroup\": \"0\"" + more + "}";
    }

    @Test
    void itemClassTreeOpensQuickOrderForClass() {
        // Login with user 1, channel 100 and supplier 200, then pick tree node 2.
        String out = new Runner().run(BASE,
                "data {\"mdr_item_class\": [{\"id\": 1, \"number\": \"1\", \"name\": \"A\", \"enable\": \"1\"},"
                        + "{\"id\": 2, \"number\": \"11\", \"name\": \"A1\", \"parent\": 1, \"enable\": \"1\"},"
                        + "{\"id\": 3, \"number\": \"2\", \"name\": \"off\", \"enable\": \"0\"}]}",
                "login 1 100 200", "open ocbmall_itemclass", "show", "tree itemclass_ng 2");
        // The disabled class 3 is left out, and class 2 nests under its parent 1.
        assertTrue(out.contains("nodes=[1:A[2:A1]]"), out);
        // Choosing a class opens quick order in a new tab with that classid.
        assertTrue(out.contains("opened ocbmall_quickorder (NewTabPage) {classid=2}"), out);
    }

    @Test
    void noticeListShowsNoticesOfLoginChannelNewestFirstAndOpensOne() {
        // Authorization 201 ties channel 100 to sale org 11, which makes notice 4 visible. The
        // visible notices are 1 (group all), 2 (listing channel 100) and 4 (sale org 11). Notice 3
        // targets channel 101, 5 targets another user and 6 is unpublished. "row noticeentry 2" is
        // the third row.
        String out = new Runner().run(BASE, "data {\"ocdbd_channel_authorize\": [{\"id\": 201, \"orderchannel\": 100, \"saleorg\": 11, \"enable\": \"1\"}], \"occbo_channelannoun\": ["
                + notice(1, "all", "2026-01-01 10:00", ", \"channelbutton\": true, \"channelgroup\": \"1\"") + ","
                + notice(2, "mine", "2026-01-02 10:00", ", \"channelbutton\": true, \"channelgroup\": \"2\", \"channelentity\": [{\"channel\": 100}]") + ","
                + notice(3, "chan101", "2026-01-03 10:00", ", \"channelbutton\": true, \"channelgroup\": \"2\", \"channelentity\": [{\"channel\": 101}]") + ","
                + notice(4, "org", "2026-01-04 10:00", ", \"channelbutton\": true, \"channelgroup\": \"3\", \"channelentity\": [{\"saleorg\": 11}]") + ","
                + notice(5, "otheruser", "2026-01-05 10:00", ", \"userbutton\": true, \"userentity\": [{\"usernumber\": \"u009\"}]") + ","
                + notice(6, "unpublished", "2026-01-06 10:00", ", \"channelbutton\": true, \"channelgroup\": \"1\", \"publishstatus\": \"0\"") + "]}",
                "login 1 100 200", "open ocbmall_noticelist", "show", "row noticeentry 2", "click noticecard", "use ocbmall_noticelist", "click labelap");
        // Newest first: 4, 2, 1.
        assertTrue(out.matches("(?s).*ntitle = org.*ntitle = mine.*ntitle = all.*"), out);
        assertFalse(out.contains("ntitle = chan101") || out.contains("ntitle = otheruser") || out.contains("ntitle = unpublished"), out);
        assertTrue(out.contains("control noticeentry {row1.nimage.visible=false, row2.nimage.visible=false}"), out);
        // The third row is notice 1, so its detail opens with noticeid 1.
        assertTrue(out.contains("opened ocbmall_noticedetail (MainNewTabPage, app ocbmall) {noticeid=1}"), out);
        // "View all" opens the list restricted to the shown ids, in display order.
        assertTrue(out.contains("list of occbo_channelannoun_dp [id in [4, 2, 1]]"), out);
    }

    @Test
    void noticeListWithoutPermissionHidesViewAllAndShowsNothing() {
        // No permission rows and no authorization: the view-all link hides and no notice is
        // listed.
        String out = new Runner().run("data {\"bos_user\": [{\"id\": 1, \"number\": \"u001\"}], \"occbo_channelannoun\": ["
                + notice(1, "all", "2026-01-01 10:00", ", \"channelbutton\": true, \"channelgroup\": \"1\"") + "]}",
                "login 1 100", "open ocbmall_noticelist", "show");
        assertTrue(out.contains("control labelap {visible=false}"), out);
        assertFalse(out.contains("ntitle"), out);
    }

    @Test
    void noticeDetailShowsNoticeCountsViewAndLogsBrowse() {
        // The detail page reads the notice, its rich description and an attachment on
        // attachmentpanelap, then records the visit.
        String out = new Runner().run(BASE, "data {\"occbo_channelannoun\": [" + notice(1, "n1", "2026-01-01 10:00", ", \"description_tag\": \"<b>x</b>\"") + "],"
                        + "\"bos_attachment\": [{\"entity\": \"occbo_channelannoun\", \"pk\": 1, \"panel\": \"attachmentpanelap\", \"name\": \"a.pdf\", \"url\": \"/a\"}]}",
                "login 1 100", "open ocbmall_noticedetail noticeid=1", "show", "show entity occbo_channelbrows", "show entity occbo_channelannoun");
        // The create time gains seconds, and the count shows the stored scanqty 2.
        assertTrue(out.contains("datetime = 2026-01-01 10:00:00\n  integerfield = 2\n  name = n1"), out);
        assertTrue(out.contains("content=<b>x</b>") && out.contains("attachments=[{name=a.pdf, url=/a}]"), out);
        // A browse row links the notice and the creator.
        assertTrue(out.contains("announceid = #1 n1") && out.contains("creator = #1 u") && out.contains("number = N1"), out);
        // Opening the detail raises scanqty from 2 to 3.
        assertTrue(out.contains("scanqty = 3"), out);
    }

    @Test
    void scrollImagesComeFromHomeConfigOrDefaults() {
        // With no first-page config, the card falls back to bundled banner images.
        String defaults = new Runner().run("open ocbmall_scrollimage");
        assertTrue(defaults.contains("img/banner01.png") && defaults.contains("img/banner03.png"), defaults);
        // Only the usecardtypeentity row whose cardtype matches is used, so p/other.png is
        // skipped.
        String out = new Runner().run("data {\"ocdbd_firstpageconfig\": [{\"id\": 955577535771688960, \"usecardtypeentity\": ["
                + "{\"cardtype\": 930238760015101952, \"carddetailentity\": [{\"pictureurl\": \"p/1.png\"}, {\"pictureurl\": \"http://x/2.png\"}]},"
                + "{\"cardtype\": 5, \"carddetailentity\": [{\"pictureurl\": \"p/other.png\"}]}]}]}", "open ocbmall_scrollimage");
        // A relative picture path is prefixed with the attachment download URL. A full http url is
        // kept as is.
        assertTrue(out.contains("updatecarousel [[\"http://localhost/ierp/attachment/download.do?path=p/1.png\",\"http://x/2.png\"]]"), out);
    }

    @Test
    void topNChartsApprovedQuantityOfLastThirtyDaysOnlyWithPermission() {
        // Order 1 is created now and order 2 is 40 days old. Within 30 days item 1 totals 3 + 2 =
        // 5 and item 2 totals 4. The 100 on order 2 is excluded.
        String sql = "data {\"ocdbd_iteminfo\": [{\"id\": 1, \"name\": \"short\"}, {\"id\": 2, \"name\": \"a long item name\"}], \"sql\": ["
                + "\"create table t_ocbsoc_order (fid bigint, fcreatetime timestamp)\","
                + "\"create table t_ocbsoc_orderentry (fid bigint, fitemid bigint, fapproveqty decimal(18,2))\","
                + "\"insert into t_ocbsoc_order values (1, current_timestamp), (2, dateadd('DAY', -40, current_timestamp))\","
                + "\"insert into t_ocbsoc_orderentry values (1, 1, 3), (1, 2, 4), (1, 1, 2), (2, 2, 100)\"]}";
        String out = new Runner().run(BASE, sql, "login 1", "open ocbmall_topn", "show");
        // Bars are sorted by quantity, highest first. A name longer than the limit keeps its first
        // five characters plus "...".
        assertTrue(out.contains("series 数据=[5, 4], x=商品 [short, a lon...]"), out);
        // Without BASE there are no permission rows, so no series is drawn.
        String denied = new Runner().run(sql, "login 1", "open ocbmall_topn", "show");
        assertFalse(denied.contains("series"), denied);
    }
}
