// Stand-in for the platform's navigation menu node.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeMenuNode {
    private final String parentId;
    private final String id;
    private final String text;
    private List<TreeMenuNode> children;

    public TreeMenuNode(String parentId, String id, String text, String icon, String activeIcon) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public void addChild(TreeMenuNode child) {
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }

    @Override
    public String toString() {
        return id + ":" + text + (children == null ? "" : children.toString());
    }
}
