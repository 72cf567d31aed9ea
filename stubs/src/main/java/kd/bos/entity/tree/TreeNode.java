// Stand-in for the Kingdee platform's TreeNode: a node of a tree control, its id, text and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a node's id, text, parent id, open flag and children; addChild and addChildren append to
 * the child list that setChildren replaces.
 */
public class TreeNode {

    private String id;

    private String text;

    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    private String parentid;

    private boolean isOpened;

    public TreeNode(String parentid, String id, String text) {
        this(id, text);
        this.parentid = parentid;
    }

    public String getParentid() {
        return parentid;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public void addChildren(List<TreeNode> children) {
        this.children.addAll(children);
    }
}
