// Stand-in for the Kingdee platform's ShowColumn: a column of the drop-down list of a base data field.
package kd.bos.entity.param;

public class ShowColumn {

    private String id;

    private String caption;

    private float width;

    public ShowColumn() {
    }

    public ShowColumn(String id, String caption, float width) {
        this.id = id;
        this.caption = caption;
        this.width = width;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
