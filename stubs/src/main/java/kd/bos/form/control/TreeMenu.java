// Stand-in for the platform's navigation tree menu: nodes are recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    private final List<TreeMenuNode> nodes = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listen(listener);
    }

    public void addNodes(List<TreeMenuNode> list) {
        nodes.addAll(list);
        state("nodes", nodes);
    }
}
