// Stand-in for the Kingdee platform's TreeView: a tree control; it keeps the node focused and the nodes expanded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private TreeNode focusNode;

    private final List<String> expanded = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public List<String> getExpanded() {
        return expanded;
    }
}
