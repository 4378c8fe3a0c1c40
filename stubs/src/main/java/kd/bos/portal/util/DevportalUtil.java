// Stand-in for the portal's menu tree helper.
package kd.bos.portal.util;

import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;

public class DevportalUtil {
    /** attaches the candidates whose parent is this node */
    public static void buildNode(TreeMenuNode parent, List<TreeMenuNode> candidates) {
        for (TreeMenuNode node : candidates) {
            if (parent.getId().equals(node.getParentId())) parent.addChild(node);
        }
    }
}
