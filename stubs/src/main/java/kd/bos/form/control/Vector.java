// Stand-in for the platform's vector icon: its badge is recorded.
package kd.bos.form.control;

import kd.bos.entity.BadgeInfo;

public class Vector extends Control {
    public void setBadgeInfo(BadgeInfo badgeInfo) {
        state("badge", badgeInfo.getCount());
    }
}
