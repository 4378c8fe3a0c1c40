// Stand-in for the portal's menu tree helper: hangs the nodes under the parent they name.
package kd.bos.portal.util;

import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;

public class DevportalUtil {
    public static void buildNode(TreeMenuNode parent, List<TreeMenuNode> nodes) {
        for (TreeMenuNode n : nodes) if (parent.getId().equals(n.getParentId())) parent.addChild(n);
    }
}
