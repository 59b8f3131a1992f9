/*
 * Immutable success flag and message for a form submission, serialised by toJson into a JSON
 * object with the keys success and msg.
 */
package jes.pub.model;

import jes.tools.EasyMap;
import jes.utils.StringUtil;

/**
 * 表单提交结果
 */
public class EasyResult4FormSubmit {
	private final boolean success;
	private final String msg;

	public EasyResult4FormSubmit(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public String toJson() {
		return StringUtil.jsonFromObject(new EasyMap().putValue("success", success).putValue("msg", msg));
	}
}
