/*
 * Drives a SyncStatusManager through an operation's lifecycle, building it when the operation is
 * initialized. The manager first adds extra fields to load and then preloads stored data by bill
 * id before the transaction. Inside the transaction it either reverts all bills or handles new and
 * existing bills separately, then commits once.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.lang.Lang;

public class SyncStatusManageAction extends AbstractOpBizRuleAction {
	
	private SyncStatusManager mgr;

	public void initialize(InitOperationArgs e) {
		String opKey = (String)operateMeta.get("key");
		@SuppressWarnings("unchecked")
		Map<String, String> opNameMap = (Map<String, String>)operateMeta.get("name");

		// The operation name is picked from its localized name map using the current language
		// code.
		String opName = opNameMap.get(Lang.get().toString());
		mgr = new SyncStatusManager(billEntityType, opKey, opName);
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		if (mgr.hasConfig()) {
			e.getFieldKeys().addAll(mgr.getProperties());		
		}
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		if (mgr.hasConfig()) {
			List<Long> idList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());
			mgr.loadDBData(idList);		
		}
	}
	
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();

		if (mgr.hasConfig()) {			
			// Revert is checked first, so when both apply only revert runs; commit follows either
			// branch and also runs when neither applies.
			if (mgr.isRevert()) {
				mgr.revert(Arrays.asList(dataEntities));
			} else if (mgr.isUpdate()) {
				List<DynamicObject> addNewList = new ArrayList<>(8);
				List<DynamicObject> modifyList = new ArrayList<>(8);				
				for (DynamicObject dataEntity : dataEntities) {
					// Bills loaded from the database go to modify, and bills not yet saved go to
					// addNew.
					boolean fromDb = dataEntity.getDataEntityState().getFromDatabase();
					if (fromDb) {
						modifyList.add(dataEntity);
					} else {
						addNewList.add(dataEntity);
					}
				}
				if (addNewList.size() > 0) {
					mgr.addNew(addNewList);
				}
				if (modifyList.size() > 0) {
					mgr.modify(modifyList);
				}
			}
			mgr.commit();
		}
	}
	
}
