// Stand-in for the channel portal's metadata factory: a view's metadata from standin.Meta.
package kd.occ.ocepfp.core.metadata;

import kd.occ.ocepfp.core.ExtCtx;
import standin.Meta;

public class MetadataFactory {
    public static Metadata getMetadata(ExtCtx ctx, String viewId) {
        return new Metadata(Meta.of(viewId));
    }
}
