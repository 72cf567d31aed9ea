/*
 * Per-bill decisions shared through one lazily created instance: whether a pushed detail needs
 * occupying or returning, whether a zero summary row may be deleted, and whether a target amount
 * exceeds its source amount under a check mode. Detail maps are looked up by target id, "!" and
 * target entry id joined into one key, and each value holds the distinct isAlreadyReturn flags for
 * that key. Inconsistent detail states or amounts raise KDBizException with localized messages.
 * doInsertObjFID fills generated ids into the FID slot of insert rows built by DealHeadTable.
 */
package kd.bos.ext.tmc.duplicatecheck.check.CheckTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.DealCheckTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;

public class DuplicateCheck {
	/**
	 * @describe 单例持有
	 */
	static class Singleton {
		/**
		 * The holder class is initialised by the JVM on the first getInstance call, which creates
		 * the instance once without explicit locking.
		 */
		private static DuplicateCheck instance = new DuplicateCheck();
	}

	public static DuplicateCheck getInstance() {
		return Singleton.instance;
	}
	
	/**
	 * @describe 是否需要删除为零的校验数据，条件是源单在明细表中的状态为返回单，删除校验表数据
	 */
	public boolean IsZeroDelete(BillDataInfo billDataInfoZero, Set<Boolean> detailInfos) {
		if(detailInfos == null){
			throw new KDBizException(String.format(ResManager.loadKDString("源单(%1$s)在下推明细表中不存在,防重返还失败。","DuplicateCheck_1","bos-ext-tmc",new Object[0]),billDataInfoZero.getsBillNo()));

		}
		// Deletion is allowed only when the flags are exactly {true}, meaning every detail of the
		// source is returned; {false} or {true, false} keep the row.
		if(detailInfos.size()>1 || !detailInfos.iterator().next()) {
			return false;
		}
		return true;
	}
	
	/**
	 * @describe 是否需要返还：明细不存在时不返还，金额与上次一致时按是否已返还判断，否则抛错
	 */
	public boolean isNeedReturn(BillDataInfo billDataInfo, Map<String, Set<Boolean>> detailTableInfo, Map<String, BigDecimal> detailTableOldAmount,
			OperateEnum operate) {
		Set<Boolean> detailInfos = detailTableInfo.get(StringUtils.join(new Serializable[]{billDataInfo.gettId(),"!",billDataInfo.gettEntryId()}));
		// A target with no detail record has nothing to give back.
		if (detailInfos == null) {
			return false;
		}
		if (detailInfos.size() > 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("目标单(%1$s)在下推明细表中同时存在返还、非返还,或者防重表存在但下推明细不存在，防重返还失败。","DuplicateCheck_2","bos-ext-tmc",new Object[0]),billDataInfo.gettBillNo()));
		}
		BigDecimal oldAmount = getOldAmount(billDataInfo, detailTableOldAmount);
		// A return is expected to reverse the recorded amount, so the current amount is negated
		// before comparing: recorded -50 with current 50 matches.
		BigDecimal newAmount = billDataInfo.gettPusedAmount().negate();
		if (isSameAmt(oldAmount, newAmount, detailTableInfo)) {
			// With matching amounts, a return is needed only if the detail is not yet returned.
			return !detailInfos.iterator().next();
		}
		throw new KDBizException(String.format(ResManager.loadKDString("目标单(%1$s)对应金额本次与前一次不一致【%2$s -> %3$s】，防重返还失败。","DuplicateCheck_4","bos-ext-tmc",new Object[0]),billDataInfo.gettBillNo(),
					newAmount,oldAmount));

	}

	/**
	 * @describe 是否需要占用：金额与状态均未变化时不占用，否则记录上次金额并占用
	 */
	public boolean isNeedOccupy(BillDataInfo billDataInfo, Map<String, Set<Boolean>> detailTableInfo, Map<String, BigDecimal> detailTableOldAmount,
			OperateEnum operate) {
		Set<Boolean> detailInfos = detailTableInfo.get(StringUtils.join(new Serializable[]{billDataInfo.gettId(),"!",billDataInfo.gettEntryId()}));
		if (detailInfos == null) {
			// A target with no detail record is new and always occupies.
			return true;
		}
		if (detailInfos.size() > 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("目标单(%1$s)在下推明细表中同时存在返还、非返还,或者防重表存在但下推明细不存在，防重失败。","DuplicateCheck_3","bos-ext-tmc",new Object[0]),billDataInfo.gettBillNo()));
		}
		BigDecimal oldAmount = getOldAmount(billDataInfo, detailTableOldAmount);
		BigDecimal newAmount = billDataInfo.gettPusedAmount();
		// Nothing is done when the amount is unchanged and the stored flag already fits the
		// operation, for example a non-return operation on a detail that is not returned.
		if (isSameAmt(oldAmount, newAmount, detailTableInfo) && isSameStatus(operate,detailInfos.iterator().next())) {
			return false;
		}
		// The previous amount is kept so DealHeadTable.getUpdateObjs can add only the difference;
		// no previous amount counts as 0.
		billDataInfo.setOldtPusedAmount(oldAmount == null ? new BigDecimal(0): oldAmount);
		return true;
	}
	
	/**
	 * @describe 获取以往金额（无金额明细时取0）
	 */
	private BigDecimal getOldAmount(BillDataInfo billDataInfo, Map<String, BigDecimal> detailTableOldAmount) {
		// A null map yields 0, but a present map without the key yields null, which isSameAmt
		// treats as a changed amount.
		return detailTableOldAmount == null ? new BigDecimal(0)
				: detailTableOldAmount.get(StringUtils.join(new Serializable[]{billDataInfo.gettId(), "!", billDataInfo.gettEntryId()}));
	}

	/**
	 * @describe 本次金额是否与上次一致
	 */
	private boolean isSameAmt(BigDecimal oldAmount, BigDecimal newAmount, Map<String, Set<Boolean>> detailTableInfo) {
		return !(oldAmount == null || detailTableInfo == null) && oldAmount.compareTo(newAmount) == 0;
	}

	//状态判断
	private boolean isSameStatus(OperateEnum operate, boolean isAlreadyReturn) {
		// RETURN matches a returned detail, and every other operation matches a detail that is not
		// returned.
		return (operate.equals(OperateEnum.RETURN) && isAlreadyReturn)
				|| (!operate.equals(OperateEnum.RETURN) && !isAlreadyReturn);
	}

	/**
	 * @describe 获取批量globalIds（此处是用批量填充值到新增语句）
	 */
	public void doInsertObjFID(String table, List<Object[]> values) {
		if ((values != null) && (values.size() > 0)) {
			//批量生成FID并填充到每行首位
			long[] globalIds = DBServiceHelper.genLongIds(table, values.size());
			for (int i = 0; i < values.size(); i++) {
				if (!CollectionUtils.isEmpty(values)) {
					values.get(i)[0] = globalIds[i];
				}
			}
		}
	}

	/**
	 * @describe 金额大小校验（源单金额与目标单金额比较）
	 * @param samount 源单金额
	 * @param tamount 目标金额
	 * @param abs 校验类型
	 * @return 是否超额
	 */
	public boolean isLarge(BigDecimal samount, BigDecimal tamount, DealCheckTypeEnum abs) {
		// With source 100 and target -120, ABS flags it (120 > 100), ABS2 does not (different
		// direction, and -120 < 100), and ABS3 does.
		boolean isSameDic = isSameDic(samount,tamount);
		switch (abs) {
			case ABS:return isAbsLarge(samount,tamount);
			case ABS2: return isSameDic ? isAbsLarge(samount,tamount) : isDirectLarge(samount, tamount);
			case ABS3: return isSameDic ? isAbsLarge(samount,tamount) : true;
			default:return  true;
		}
	}

	private boolean isAbsLarge(BigDecimal samount, BigDecimal tamount) {
		// compareTo ignores scale and only a strictly larger absolute value counts, so 100.00
		// against 100 is not over.
		return tamount.abs().compareTo(samount.abs()) == 1;
	}

	private boolean isDirectLarge(BigDecimal samount, BigDecimal tamount) {
		return tamount.compareTo(samount) == 1;
	}

	private boolean isSameDic(BigDecimal samount, BigDecimal tamount) {
		// Zero has no direction, so a pair with a zero on either side is never the same direction.
		return (samount.compareTo(BigDecimal.ZERO) == 1 && tamount.compareTo(BigDecimal.ZERO) == 1)
				|| (samount.compareTo(BigDecimal.ZERO) == -1 && tamount.compareTo(BigDecimal.ZERO) == -1);
	}

}
