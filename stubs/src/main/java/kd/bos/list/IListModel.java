// Stand-in for the Kingdee platform's IListModel: the model of a list control: the entity it shows.
package kd.bos.list;

public interface IListModel {

    String getEntityId();
}
