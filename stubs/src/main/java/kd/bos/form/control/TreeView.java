// Stand-in for the platform's tree view: nodes are recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(listener);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        state("nodes", nodes);
    }
}
