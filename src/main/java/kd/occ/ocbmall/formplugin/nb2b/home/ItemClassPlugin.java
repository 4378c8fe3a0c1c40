/*
 * Shows item classes as a tree and opens the quick-order page for the class the user clicks. The
 * tree is filled once, when the form's new data is created, from ItemHelper's item-class node
 * list. Each node click opens ocbmall_quickorder in a new tab with the node id as classid.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.occ.ocbmall.business.item.ItemHelper;

public class ItemClassPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * 添加事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl("itemclass_ng");
        tree.addTreeNodeClickListener(this);

        super.registerListener(e);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id is passed on as text, the same form that HomeTopPlugin passes as classid.
        String nodeId = evt.getNodeId().toString();

        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setFormId("ocbmall_quickorder");
        fsp.setCustomParam("classid", nodeId);
        this.getView().showForm(fsp);

        TreeNodeClickListener.super.treeNodeClick(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.setItemClasses();
        super.afterCreateNewData(e);
    }

    private void setItemClasses() {
        TreeView tree = this.getView().getControl("itemclass_ng");
        List<TreeNode> treeNodeList = ItemHelper.getItemClassTreeNodeList();
        // A null or empty class list leaves the tree without nodes.
        if (treeNodeList != null && !treeNodeList.isEmpty()) {
            tree.addNodes(treeNodeList);
        }
    }
}
