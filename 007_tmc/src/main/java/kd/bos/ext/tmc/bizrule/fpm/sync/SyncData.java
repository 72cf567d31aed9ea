/*
 * Value holder for one row of a sync table, mirroring FID, FSTATUS and FVERSION. SyncTableManager
 * builds these from queries and takes them back in syncRecord, where the version read earlier
 * guards the update.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

/**
 * 同步中间表记录：单据id、同步状态、操作序列号
 */
public class SyncData {

	private long id;
	private int status;
	private long version;

	public SyncData() {
	}

	public SyncData(long id, int status, long version) {
		this.id = id;
		this.status = status;
		this.version = version;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
