/*
 * Collects validation messages in insertion order; an empty list means the configuration passed.
 * The list is final and returned live.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则配置的校验结果：没有提示信息即校验通过
 */
public class RuleValidateInfo {

	private final List<String> msgList = new ArrayList<>();

	public void addMsg(String msg) {
		msgList.add(msg);
	}

	public void addMsgs(List<String> msgs) {
		msgList.addAll(msgs);
	}

	public List<String> getMsgList() {
		return msgList;
	}
}
