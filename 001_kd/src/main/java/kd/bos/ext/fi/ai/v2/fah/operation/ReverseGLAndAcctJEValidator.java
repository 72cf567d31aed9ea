/*
 * Rejects records for which no sub-ledger has been generated yet, by checking which of their
 * primary keys appear as fsourcebillid in the t_ai_daptracker table on the gl route. For ai_event
 * records the ids are first grouped by bill type through ExtDataQueryHelper, and each group is
 * checked under its own type; other entities are checked under the entity's own name. Every record
 * whose key is missing from the combined result gets an error, which for ai_event includes the
 * record's number.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;

public class ReverseGLAndAcctJEValidator extends AbstractValidator {

  public void validate() {

    MainEntityType type = this.validateContext.getBillEntityType();
    List<Long> idList = new ArrayList<>(this.dataEntities.length);
    for (ExtendedDataEntity dataObj : this.dataEntities) {
      idList.add((Long)dataObj.getBillPkId());
    }
    // Collects every primary key that has a tracker row; any record absent from this set fails
    // validation.
    Set<Long> vPks = new HashSet<>(idList.size());

    if ("ai_event".equals(this.entityKey)) {
      Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(idList);
      for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
        List<Long> subIdList = billTypeGroup.getValue();
        String billType = billTypeGroup.getKey();
        Set<Long> acctJEAndGLBills = getBuildAcctJEAndGLBills(subIdList, billType);
        vPks.addAll(acctJEAndGLBills);
      }
    } else {
      vPks = getBuildAcctJEAndGLBills(idList, type.getName());
    }
    for (ExtendedDataEntity dataObj : this.dataEntities) {
      if (!vPks.contains((Long)dataObj.getBillPkId())) {
        if ("ai_event".equals(this.entityKey)) {
          addErrorMessage(dataObj, String.format(
              ResManager.loadKDString("编码%s：尚未生成子分类账。", "ReverseGLAndAcctJEValidator_1", "bos-ext-fi"),
              dataObj.getValue("number")));
        } else {
          addErrorMessage(dataObj, ResManager.loadKDString("尚未生成子分类账。",
              "ReverseGLAndAcctJEValidator_2", "bos-ext-fi"));
        }

      }
    }
  }

  // Queries the tracker in batches of 2000 ids
  private Set<Long> getBuildAcctJEAndGLBills(Collection<Long> billPks, String billType) {
    Set<Long> vchids;
    int size = billPks.size();
    // Up to 2000 ids go in one query; above that the set is flushed every 2000 ids and once more
    // at the last id, so 4500 ids run three queries of 2000, 2000 and 500.
    if (size > 2000) {
      vchids = new HashSet<>(billPks.size());
      Set<Object> cache = new HashSet<>(billPks.size());
      int i = 0;
      for (Object billid : billPks) {
        cache.add(billid);
        i++;
        if ((i % 2000 == 0) || (i == size)) {
          String joinids = StringUtils.join(cache.toArray(), ',');
          Set<Long> vchidsTmp = getAcctJEAndGLIds(billType, joinids);
          vchids.addAll(vchidsTmp);
          cache.clear();
        }
      }
    } else {
      String joinids = StringUtils.join(billPks.toArray(), ',');
      vchids = getAcctJEAndGLIds(billType, joinids);
    }
    return vchids;
  }

  private Set<Long> getAcctJEAndGLIds(String billType, String joinids) {
    // The ids are joined into the IN list text while the bill type is bound as a parameter; the
    // returned set is the subset of those ids that have a tracker row for that bill type.
    return DB.query(DBRoute.of("gl"),
        "select fsourcebillid from t_ai_daptracker where fsourcebillid in (" + joinids + ") and fbilltype = ?",
        new Object[] {billType}, rs -> {
          Set<Long> idSet = new HashSet<>(16);
          while (rs.next()) {
            idSet.add(rs.getLong("fsourcebillid"));
          }
          return idSet;
        });
  }

}
