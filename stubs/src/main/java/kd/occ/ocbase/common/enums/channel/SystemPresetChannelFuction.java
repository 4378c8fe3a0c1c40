// Stand-in for the suite's preset channel functions (ocdbd_channelfunction ids): storage keeps channel stock.
package kd.occ.ocbase.common.enums.channel;

public enum SystemPresetChannelFuction {
    STORAGE(3L);

    private final long id;

    SystemPresetChannelFuction(long id) {
        this.id = id;
    }

    public long toLong() {
        return id;
    }
}
