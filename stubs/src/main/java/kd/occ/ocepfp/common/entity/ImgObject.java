// Stand-in for the channel portal's picture of an image group.
package kd.occ.ocepfp.common.entity;

public class ImgObject {
    private final String url;

    public ImgObject(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
