/*
 * Configuration for one source-to-target push rule: entity codes, amount field names, where the
 * target holds its source type, ID and entry ID, a version, two check types and condition strings.
 * getKey builds a lowercase, '!'-separated identity from the entities and link fields, and
 * getSaveUnique extends it with both amount fields and ver, so two settings differing only in
 * amount fields or version share a key but not a save identity.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.duplicatecheck.enums.DealCheckTypeEnum;

public class DuplicateSetInfo {
	// 源单的实体编码FLOWLINE.VERSIONID.HEAD	
	private String sType;

	// 源单中的下推实体
	private String sPushEntity;

	// 源单的总金额字段
	private String sTotalField;
	
	// 源单的下推金额字段
	private String sPushField;
	
	// 源单的计算实体编码
	private String tType;

	// 目标单的类型所在的实体
	private String tsTypePos;

	// 目标单的类型字段
	private String tsTypeField;

	// 目标单的ID字段所在的实体
	private String tsIdPos;

	// 目标单的ID字段
	private String tsIdField;

	// 目标单的下推实体
	private String tPushedEntity;

	// 目标单中被下推分录的ID字段
	private String tsEntryidField;
	
	// 目标单中下推后金额字段
	private String tPusedField;
	
	/**
	 * Part of getSaveUnique but not getKey; defaults to 0.
	 */
	private int ver;

	/**
	 * Null until set, otherwise one of ABS, ABS2 or ABS3; neither key method reads it.
	 */
	private DealCheckTypeEnum headCheckType;

	private DealCheckTypeEnum entryCheckType;

	/**
	 * Like tConditions, stored as given and left out of both keys, so rules differing only in
	 * conditions produce the same key.
	 */
	private String sConditions;

	private String tConditions;

	/**
	 * Appends sPushField, tPusedField and ver to getKey with '!' between, blank fields shown as
	 * '-'; e.g. key a!-!b!-!-!-, sPushField " Amt ", tPusedField null and ver 2 give
	 * a!-!b!-!-!-!amt!-!2.
	 */
	public String getSaveUnique() {
		return StringUtils.join(new Serializable[]{getKey(),"!", StringUtils.isBlank(sPushField) ? "-" : sPushField.trim().toLowerCase(Locale.getDefault()),
				"!",StringUtils.isBlank(tPusedField) ? "-" : tPusedField.trim().toLowerCase(Locale.getDefault()), "!",ver});
	}

	/**
	 * sType and tType must be non-null because they are trimmed without a blank check; the four
	 * optional parts become '-' when null or blank, and every part is trimmed and lowercased, so
	 * sType " A.B ", tType "C" and all others blank give a.b!-!c!-!-!-.
	 */
	public String getKey() {
		return StringUtils.join(new String[] {
				sType.trim().toLowerCase(Locale.getDefault()), "!",
				StringUtils.isBlank(sPushEntity) ? "-" : sPushEntity.trim().toLowerCase(Locale.getDefault()),
				"!", tType.trim().toLowerCase(Locale.getDefault()),
				"!", StringUtils.isBlank(tPushedEntity) ? "-" : tPushedEntity.trim().toLowerCase(Locale.getDefault()),
				"!", StringUtils.isBlank(tsIdField) ? "-" : tsIdField.trim().toLowerCase(Locale.getDefault()),
				"!", StringUtils.isBlank(tsEntryidField) ? "-" : tsEntryidField.trim().toLowerCase(Locale.getDefault())});
	}

	public String getsConditions() {
		return sConditions;
	}

	public void setsConditions(String sConditions) {
		this.sConditions = sConditions;
	}

	public String gettConditions() {
		return tConditions;
	}

	public void settConditions(String tConditions) {
		this.tConditions = tConditions;
	}

	public String getsType() {
		return sType;
	}

	public void setsType(String sType) {
		this.sType = sType;
	}

	public String getsPushEntity() {
		return sPushEntity;
	}

	public void setsPushEntity(String sPushEntity) {
		this.sPushEntity = sPushEntity;
	}

	public String getsTotalField() {
		return sTotalField;
	}

	public void setsTotalField(String sTotalField) {
		this.sTotalField = sTotalField;
	}

	public String getsPushField() {
		return sPushField;
	}

	public void setsPushField(String sPushField) {
		this.sPushField = sPushField;
	}

	public String gettType() {
		return tType;
	}

	public void settType(String tType) {
		this.tType = tType;
	}

	public String gettsTypePos() {
		return tsTypePos;
	}

	public void settsTypePos(String tsTypePos) {
		this.tsTypePos = tsTypePos;
	}

	public String gettsTypeField() {
		return tsTypeField;
	}

	public void settsTypeField(String tsTypeField) {
		this.tsTypeField = tsTypeField;
	}

	public String gettsIdPos() {
		return tsIdPos;
	}

	public void settsIdPos(String tsIdPos) {
		this.tsIdPos = tsIdPos;
	}

	public String gettsIdField() {
		return tsIdField;
	}

	public void settsIdField(String tsIdField) {
		this.tsIdField = tsIdField;
	}

	public String gettPushedEntity() {
		return tPushedEntity;
	}

	public void settPushedEntity(String tPushedEntity) {
		this.tPushedEntity = tPushedEntity;
	}

	public String gettsEntryidField() {
		return tsEntryidField;
	}

	public void settsEntryidField(String tsEntryidField) {
		this.tsEntryidField = tsEntryidField;
	}

	public String gettPusedField() {
		return tPusedField;
	}

	public void settPusedField(String tPusedField) {
		this.tPusedField = tPusedField;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public DealCheckTypeEnum getHeadCheckType() {
        return headCheckType;
    }

    public void setHeadCheckType(DealCheckTypeEnum headCheckType) {
        this.headCheckType = headCheckType;
    }

    public DealCheckTypeEnum getEntryCheckType() {
        return entryCheckType;
    }

    public void setEntryCheckType(DealCheckTypeEnum entryCheckType) {
        this.entryCheckType = entryCheckType;
    }
}
