/*
 * Immutable, serializable entry for the login operation log: the business user id, the operation
 * type and the client type, all set once in the constructor.
 */
package kd.bos.ext.hr.web.dto;

import java.io.Serializable;

/**
 * HR用户登录操作日志
 */
public class LoginOpDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String bizUserId;

	private final String opType;

	private final String clientType;

	public LoginOpDTO(String bizUserId, String opType, String clientType) {
		this.bizUserId = bizUserId;
		this.opType = opType;
		this.clientType = clientType;
	}

	public String getBizUserId() {
		return bizUserId;
	}

	public String getOpType() {
		return opType;
	}

	public String getClientType() {
		return clientType;
	}
}
