/*
 * Serializable mutable bean for an HR login configuration: its number, the form id to redirect to
 * after login, and the language code. All fields start null, and nothing here checks that the form
 * or the language exists.
 */
package kd.bos.ext.hr.web.dto;

import java.io.Serializable;

/**
 * HR登录配置：登录后跳转的业务表单与默认语言
 */
public class LoginConfigDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginConfigNumber;

	private String redirectFormId;

	private String langCode;

	public String getLoginConfigNumber() {
		return loginConfigNumber;
	}

	public void setLoginConfigNumber(String loginConfigNumber) {
		this.loginConfigNumber = loginConfigNumber;
	}

	public String getRedirectFormId() {
		return redirectFormId;
	}

	public void setRedirectFormId(String redirectFormId) {
		this.redirectFormId = redirectFormId;
	}

	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}
}
