/*
 * Exercises the dealer's customer list form and its class-setting dialog by feeding command lines
 * to a Runner and matching fragments of its text output. Every test goes through run, which loads
 * one shared data set, logs in at dealer channel 3100 and opens ocbmall_mycustomer before the
 * test's own commands. In that data the dealer has three customers: 3001 and 3003 through parent
 * and 3002 through companychannel. Channel 3004 sits under 3101, so the same data checks both who
 * is listed and who is left out.
 */
package kd.occ.ocbmall.formplugin.nb2b.mycustomer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class MyCustomerTest {
    /**
     * Shared by the three type-B classes, so the class lookup can be matched on it; the number is
     * used only as it stands.
     */
    private static final String STD = "\"classstandard\": 836014120472951808";
    /**
     * Class 3020 is type A with no dealer, 3030 and 3031 belong to dealer 3100, and 3032 belongs
     * to 3101. Customer 3001 carries A1 and gold, 3002 only 3101's class, 3003 silver, and 3004
     * sits under 3101 with no class.
     */
    private static final String DATA = "data {\"ocdbd_channel_class\": [{\"id\": 3020, \"name\": \"A1\", \"classstype\": \"A\"},"
            + "{\"id\": 3030, \"name\": \"gold\", \"classstype\": \"B\", \"salechannel\": 3100, " + STD + "},"
            + "{\"id\": 3031, \"name\": \"silver\", \"classstype\": \"B\", \"salechannel\": 3100, " + STD + "},"
            + "{\"id\": 3032, \"name\": \"other\", \"classstype\": \"B\", \"salechannel\": 3101, " + STD + "}],"
            + "\"ocdbd_channel\": [{\"id\": 3100, \"name\": \"dealer\"},"
            + "{\"id\": 3001, \"number\": \"C1\", \"name\": \"shop one\", \"parent\": 3100, \"channelclassentity\": [{\"channelclass\": 3020}, {\"channelclass\": 3030}]},"
            + "{\"id\": 3002, \"number\": \"C2\", \"name\": \"market\", \"companychannel\": 3100, \"channelclassentity\": [{\"channelclass\": 3032}]},"
            + "{\"id\": 3003, \"number\": \"C3\", \"name\": \"shop three\", \"parent\": 3100, \"channelclassentity\": [{\"channelclass\": 3031}]},"
            + "{\"id\": 3004, \"number\": \"C4\", \"name\": \"shop four\", \"parent\": 3101}]}";

    /**
     * Puts data, login and form opening in front of the caller's lines, so each test lists only
     * the commands it drives; the array is three longer to hold that prefix.
     */
    private static String run(String... lines) {
        String[] all = new String[lines.length + 3];
        all[0] = DATA;
        all[1] = "login 1 3100";
        all[2] = "open ocbmall_mycustomer";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return new Runner().run(all);
    }

    /**
     * Expected list rows: id, number, name, a null column, the class of dealer 3100, then the
     * type-A class. 3002's only class belongs to 3101, so its fifth column is null.
     */
    private static final String ONE = "[3001, C1, shop one, null, gold, A1]", TWO = "[3002, C2, market, null, null, null]",
            THREE = "[3003, C3, shop three, null, silver, null]";

    @Test
    void listShowsTheDealersCustomersWithTheirClasses() {
        String out = run("show");
        assertTrue(out.contains("rows=[" + ONE + ", " + TWO + ", " + THREE + "]"), out);
    }

    @Test
    void searchMatchesNameOrNumberAmongOwnCustomersOnly() {
        // 'shop' finds shop one and shop three by name, and 'C2' finds market by number. 'four'
        // finds nothing because shop four belongs to 3101.
        String out = run("search searchap shop", "show", "search searchap C2", "show", "search searchap four", "show");
        assertTrue(out.contains("rows=[" + ONE + ", " + THREE + "]") && out.contains("rows=[" + TWO + "]") && out.contains("rows=[]"), out);
    }

    @Test
    void refreshButtonReadsTheListAgain() {
        // Customer 3005 is added after the form has loaded, so it can only appear, at the end of
        // the list, once the refresh operation reads the data again.
        String out = run("data {\"ocdbd_channel\": [{\"id\": 3005, \"number\": \"C5\", \"name\": \"new\", \"parent\": 3100}]}", "op barrefresh", "show");
        assertTrue(out.contains(THREE + ", [3005, C5, new, null, null, null]]"), out);
    }

    @Test
    void classSettingNeedsASelection() {
        String out = run("op customerclassset");
        assertTrue(out.contains("tip: 请选择要操作的记录") && !out.contains("opened"), out);
    }

    @Test
    void classDialogShowsEachCustomersClassOfThisDealerAndOffersOnlyItsClasses() {
        String out = run("select billlistap 3001 3002", "op customerclassset", "show", "f7 channelclass 0");
        assertTrue(out.contains("opened ocbmall_customerclassset (Modal) {billids=3001,3002}"), out);
        // 3001 shows its dealer class gold; 3002 has none of this dealer's classes, so its field
        // is empty.
        assertTrue(out.contains("channel = #3001 shop one\n      channelclass = #3030 gold\n"), out);
        assertTrue(out.contains("channel = #3002 market\n      channeltype = null\n"), out);
        assertTrue(out.contains("focus=row0.channelclass"), out);
        // The lookup on row 0 offers only gold and silver, the classes with salechannel 3100 and
        // the shared standard; A1 and other are left out.
        assertTrue(out.contains("[salechannel = 3100, classstandard = 836014120472951808]\n    #3030 gold\n    #3031 silver\n"), out);
    }

    @Test
    void batchFillGivesEveryRowTheFirstRowsClass() {
        String out = run("select billlistap 3001 3002 3003", "op customerclassset", "op batchfill", "show");
        // Row 0 holds gold, so batch fill writes gold into all three rows; splitting on the text
        // gives one more piece than it has matches.
        assertEquals(3, out.split("channelclass = #3030 gold").length - 1, out);
    }

    @Test
    void saveReclassifiesTheCustomersForThisDealerAndTheListShowsIt() {
        // Row 1 gets silver and row 2 is cleared, while row 0 keeps gold.
        String out = run("select billlistap 3001 3002 3003", "op customerclassset", "set channelclass 3031 1", "set channelclass null 2",
                "op save", "show", "show entity ocdbd_channel");
        assertTrue(out.contains("[ocbmall_customerclassset] closed"), out);
        assertTrue(out.contains("rows=[" + ONE + ", [3002, C2, market, null, silver, null], [3003, C3, shop three, null, null, null]]"), out);
        // unchanged class kept once; another dealer's class kept; class of this dealer removed
        assertEquals(1, out.split("channelclass = #3030 gold").length - 1, out);
        // 3002 keeps 3101's class 'other' and gains silver as a second entry row, carrying the
        // shared standard.
        assertTrue(out.contains("#3032 other\n      [1]\n        channelclass = #3031 silver\n        classstandard = 836014120472951808"), out);
        assertFalse(out.contains("#3031 silver\n    name = shop three"), out);
    }

    @Test
    void registerOpensTheChannelRequestBill() {
        String out = run("op customerregister");
        assertTrue(out.contains("opened ocdbd_channelreq_dp (MainNewTabPage, app ocbmall) {}"), out);
    }
}
