// Stand-in for the portal's card to publish: its size and config.
package kd.bos.portal.model;

public class CardInfo {
    private final int w;
    private final int h;
    private final Object config;

    public CardInfo(int w, int h, Object config) {
        this.w = w;
        this.h = h;
        this.config = config;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public Object getConfig() {
        return config;
    }
}
