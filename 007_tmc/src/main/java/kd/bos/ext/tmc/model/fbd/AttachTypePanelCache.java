/*
 * Groups one bill, known by id and bill number, with its attachment type setting and its list of
 * AttachTypeItem entries, in a serializable object for caching.
 */
package kd.bos.ext.tmc.model.fbd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttachTypePanelCache implements Serializable {
  private static final long serialVersionUID = -8103854794502359536L;
  
  private Object id;
  
  private String billNo;
  
  private AttachTypeSetting setting;
  
  /**
   * Starts empty rather than null, though setItemList may replace it with null.
   */
  private List<AttachTypeItem> itemList = new ArrayList<>(10);
  
  public Object getId() {
    return this.id;
  }
  
  public void setId(Object id) {
    this.id = id;
  }
  
  public String getBillNo() {
    return this.billNo;
  }
  
  public void setBillNo(String billNo) {
    this.billNo = billNo;
  }
  
  public AttachTypeSetting getSetting() {
    return this.setting;
  }
  
  public void setSetting(AttachTypeSetting setting) {
    this.setting = setting;
  }
  
  /**
   * Returns the held list, so items a caller adds end up in this cache object.
   */
  public List<AttachTypeItem> getItemList() {
    return this.itemList;
  }
  
  public void setItemList(List<AttachTypeItem> itemList) {
    this.itemList = itemList;
  }
}
