/*
 * Immutable, serializable record of an HR user's session id and client type, both fixed at
 * construction.
 */
package kd.bos.ext.hr.web.dto;

import java.io.Serializable;

/**
 * 请求上下文中记录的HR用户会话
 */
public class HrUserRequestContextDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String hrSessionId;

	private final String clientType;

	public HrUserRequestContextDTO(String hrSessionId, String clientType) {
		this.hrSessionId = hrSessionId;
		this.clientType = clientType;
	}

	public String getHrSessionId() {
		return hrSessionId;
	}

	public String getClientType() {
		return clientType;
	}
}
