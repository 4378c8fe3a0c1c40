// Stand-in for the portal framework's user info helper: the current user's channels, from the stored login context.
package kd.occ.ocepfp.core.servicehelper.userinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import standin.Store;

public class UserInfoHelper {
    /** the channels the user works for: the channel of the login context */
    public static List<Long> getUserSetChannelIds() {
        List<Long> ids = new ArrayList<>();
        long[] login = Store.LOGINS.get(RequestContext.get().getCurrUserId());
        if (login != null && login[0] != 0) ids.add(login[0]);
        return ids;
    }
}
