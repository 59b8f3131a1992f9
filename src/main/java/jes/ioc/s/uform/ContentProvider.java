/*
 * Builds JavaScript snippets that pages embed as text, either written inline or merged from a
 * Velocity template on the classpath.
 */
package jes.ioc.s.uform;

import jes.utils.TextTemplateUtil;

import org.springframework.stereotype.Service;

/**
 * 页面共用的脚本
 */
@Service
public class ContentProvider {

	/** function(title, url)：在以子系统与标题命名的新浏览器标签页中打开 url */
	public String getTabCreatorScript(String ssId) {
		// ssId and title together form the window name, so opening the same title again in the
		// same subsystem reuses that tab.
		return "function (title, url) { window.open(url, '" + ssId + "_' + title); }";
	}

	/** function(row)：列出一行报文统计的校验未通过记录，可导出 Excel */
	public String getDataCheckNotPassResultScript() {
		return TextTemplateUtil.mergingByClassPath("vm/cot/dataCheckNotPassResult.js");
	}
}
