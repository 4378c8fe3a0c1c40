// Stand-in for the platform's tree menu click listener.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    void treeMenuClick(TreeNodeEvent evt);

    void treeMenuDoubleClick(TreeNodeEvent evt);
}
