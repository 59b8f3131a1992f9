/*
 * Backs the illegal-data detail pages. illegalReport renders the list page script, and
 * getIllegalRecord pages the records. getIllegalDetails renders a detail script that carries two
 * code dictionaries. getIllegalDetailsList pages the detail rows for one FILE_NAME. Both paged
 * handlers count and fetch with the same request map and reply with total and list.
 */
package jes.ioc.web.c.cot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.cot.IllegalDetailsService;
import jes.subsystem.s.DictionaryService;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * 非法数据明细查询
 * 
 * 
 */
@Controller
public class IllegalDetailsController {
	@Autowired private IllegalDetailsService illegalDetailsService;
	@Autowired private DictionaryService dictionaryService;

	@RequestMapping(value = "illegalReport.do", params = "f=*.0402")
	public String illegalReport(ModelMap model) {
		// The script is stored in the model for the nojsp view. getIllegalDetails instead returns
		// its script as the response body.
		model.put("content", TextTemplateUtil.mergingByClassPath("/vm/cot/illegalReport.js"));
		return "nojsp";
	}

	/** 加载非法数据 */
	@ResponseBody
	@RequestMapping(value = "getIllegalReport.ajax", params = "f=*.0402.getIllegalReport")
	public Map<String, Object> getIllegalRecord(@RequestParam(value = "start") int start,
			@RequestParam(value = "limit") int limit, @RequestParam Map<String, String> mp) {
		Map<String, Object> map = new HashMap<>();

		int totalCount = this.illegalDetailsService.getIllegalReportCount(mp);
		List<Map<String, Object>> list = this.illegalDetailsService.getIllegalRecordList(start, limit, mp);

		map.put("total", totalCount);
		map.put("list", list);
		return map;
	}

	/** 查看每个反馈文件的非法数据明细 */
	@ResponseBody
	@RequestMapping(value = "getIllegalDetails.do", params = "f=*.0402.getIllegalReport")
	public String getIllegalDetails(@RequestParam Map<String, String> mp) {
		Map<String, Object> map = new HashMap<>();

		// Both dictionaries are read from the dictionary cache. They are handed to the template as
		// JSON text rather than as maps.
		Map<String, Map<String, String>> certType = this.dictionaryService.getDictMapFromCache("COT_CERT_TYPE");
		Map<String, Map<String, String>> ptyCountry = this.dictionaryService.getDictMapFromCache("COT_PTY_COUNTRY");
		map.put("certType", StringUtil.jsonFromObject(certType));
		map.put("ptyCountry", StringUtil.jsonFromObject(ptyCountry));
		// Because of @ResponseBody, the merged script string itself is the HTTP response.
		return TextTemplateUtil.mergingByClassPath("/vm/cot/illegalResultDetail.js", map);
	}

	/** 加载具体的非法数据明细 */
	@ResponseBody
	@RequestMapping(value = "getIllegalDetailsList.ajax", params = "f=*.0402.getIllegalReportList")
	public Map<String, Object> getIllegalDetailsList(@RequestParam(value = "FILE_NAME") String fileName, @RequestParam(value = "start") int start,
			@RequestParam(value = "limit") int limit, @RequestParam Map<String, String> mp) {
		Map<String, Object> map = new HashMap<>();
		// fileName arrives both as its own parameter and inside mp, because the map binds every
		// request parameter.
		int totalCount = this.illegalDetailsService.getIllegalDetailsCount(mp, fileName);
		List<Map<String, Object>> list = this.illegalDetailsService.getIllegalDetailsList(fileName, start, limit, mp);

		map.put("total", totalCount);
		map.put("list", list);
		return map;
	}
}
