/*
 * Holds one target bill's links back to its source bills: the target id, source bill ids, source
 * entry ids, and a DuplicateSetInfo whose position strings answer the three head checks.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.pojo;

import java.util.Set;

import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

public class RelationDetail {
	/**
	 * 目标单内码
	 */
	private Long tId;


	/**
	 * 源单id，可能会是多个
	 */
	private Set<Long> sIds;


	/**
	 * 源单分录
	 */
	private Set<Long> sEntryIds;


	/**
	 * Starts as a new instance, so the head checks have a DuplicateSetInfo to read unless
	 * setRelationInfo is later given null.
	 */
	private DuplicateSetInfo relationInfo = new DuplicateSetInfo();

	private boolean hasSourceBill = false;


	public boolean isPushedToHead() {
		// Each head check compares case-insensitively with "head"; a null position string gives
		// false, because equalsIgnoreCase returns false for null.
		return "head".equalsIgnoreCase(relationInfo.gettPushedEntity());
	}

	public boolean isPushBysHead() {
		return "head".equalsIgnoreCase(relationInfo.getsPushEntity());
	}

	public boolean istsIdinHead() {
		return "head".equalsIgnoreCase(relationInfo.gettsIdPos());
	}


	public Long gettId() {
		return tId;
	}


	public void settId(Long tId) {
		this.tId = tId;
	}


	public Set<Long> getsIds() {
		return sIds;
	}


	public void setsIds(Set<Long> sIds) {
		this.sIds = sIds;
	}


	public Set<Long> getsEntryIds() {
		return sEntryIds;
	}


	public void setsEntryIds(Set<Long> sEntryIds) {
		this.sEntryIds = sEntryIds;
	}


	public DuplicateSetInfo getRelationInfo() {
		return relationInfo;
	}


	public void setRelationInfo(DuplicateSetInfo relationInfo) {
		this.relationInfo = relationInfo;
	}


	public boolean isHasSourceBill() {
		return hasSourceBill;
	}


	public void setHasSourceBill(boolean hasSourceBill) {
		this.hasSourceBill = hasSourceBill;
	}

}
