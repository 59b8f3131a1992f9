/*
 * Moves table data between the database and Excel. tableExcel.do renders the tab_excel.js page
 * with the subsystem id and its authority institution tree, and getTabRecord pages table rows.
 * TabexportExcel.do writes one table to an Excel response. importExcel.do loads an uploaded
 * workbook into one of three allowed tables. The import takes the target table from the file name
 * and leaves parsing to TabExcelService. It reports the first error, any exception or success as
 * EasyResult4FormSubmit JSON.
 */
package jes.ioc.web.c.cot;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.s.cot.TabExcelService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.MessagesSupport;
import jes.utils.DateUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class TableExcelController {

	private static final Logger logger = Logger.getLogger(TableExcelController.class);// 输出log文档
	@Autowired
	private TabExcelService tabExcelService;

	@Autowired
	private InstTreeService instTreeService;

	@RequestMapping(value = "tableExcel.do", params = "f=*.0001")
	public String TabExcel(ModelMap model, @RequestParam("ssId") String ssId) {

		Map<String, Object> hm = new HashMap<String, Object>();

		hm.put("ssId", ssId);

		// ssId comes from the request and selects both the authority tree and the subsystem passed
		// to the page.
		hm.put("organList", instTreeService.makeAuthorityTree(ssId));

		model.put("content", TextTemplateUtil.mergingByClassPath("/vm/cot/tab_excel.js", hm));

		return "nojsp";
	}

	@ResponseBody
	@RequestMapping(value = "getTabRecord.ajax", params = "f=*.0402.getTabRecord")
	public Map<String, Object> getTabRecord(@RequestParam(value = "start") int start, @RequestParam(value = "limit") int limit, @RequestParam Map<String, String> mp) {
		Map<String, Object> map = new HashMap<>();

		Map<String, String> subMap = new HashMap<>();
		// The data-date filter moves out of mp into subMap. The count never sees the date, while
		// the list query receives it separately.
		if (mp.get("f.TAB_DATA_DATE:eq") != null) {
			subMap.put("TAB_DATA_DATE", mp.get("f.TAB_DATA_DATE:eq"));
			mp.remove("f.TAB_DATA_DATE:eq");
		}
		int totalCount = this.tabExcelService.getTabDataCount(mp);
		List<Map<String, Object>> list = this.tabExcelService.getTabDataList(start, limit, mp, subMap);

		map.put("total", totalCount);
		map.put("list", list);
		return map;
	}

	/**
	 * 导出报表数据到Excel
	 * 
	 * @param tabId
	 *            报表编号
	 * @param response
	 *            响应对象
	 */
	@RequestMapping(value = "TabexportExcel.do", params = "f=Tab.0203")
	public void tabExportExcel(@RequestParam("TAB_ID") String tabId, HttpServletResponse response) {

		try {
			String tabName = this.tabExcelService.getExcelNameByTabId(tabId);
			String tempName = tabName;
			// A blank table name falls back to the id, so the file is named today + "_" + tabId.
			if (StringUtils.isBlank(tabName)) {
				tempName = tabId;
			}
			String fileName = DateUtil.getToday() + "_" + tempName;
			logger.info("准备导出的文件名为" + ":" + fileName);
			this.tabExcelService.export(tabId, response, fileName);
		} catch (Exception e) {
			// The exception is only logged and not rethrown, so this method writes no error to the
			// response.
			logger.error("exportUserExcel(ExportUser, HttpServletResponse)", e);
			logger.error("", e);
		}

	}

	/**
	 * 导入Excel报表数据
	 * 
	 * @param file
	 *            上传的Excel文件
	 * @return
	 */
	@RequestMapping(value = "importExcel.do", params = "f=Tab.0203.importExcel")
	@ResponseBody
	public Object importExcel(@RequestParam("importPath") MultipartFile file) {

		// 存放结果
		Map<String, String> result = new HashMap<String, String>();
		Map<String, Map<String, Object>> listMap = new HashMap<String, Map<String, Object>>();

		InputStream in = null;
		Workbook workbook = null;
		Sheet sheet = null;
		// A null upload returns failure JSON with the empty-file message.
		if (file == null) {
			result.put("success", "false");
			return new EasyResult4FormSubmit(false,
					MessagesSupport.getMessage("jes.web.c.sys.ListUserController.kwj", null, "您导入的是空文件", null) + "!")
							.toJson();
		}
		// 进行excel文件格式校验
		String fileName = file.getOriginalFilename();
		// The suffix test is case-sensitive, so a name ending in .XLS is rejected.
		if (!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")) {
			return new EasyResult4FormSubmit(false, MessagesSupport.getMessage(
					"jes.web.c.sys.ListUserController.gswj", null, "请导入后缀名为xls格式文件", null) + "!").toJson();
		}
		try {
			// 获取工作簿实例
			in = file.getInputStream();
			workbook = WorkbookFactory.create(in);
			// The table name is whatever follows the first underscore. For example, X_产品注册.xlsx
			// gives 产品注册.xlsx, which goes through TabExcelService.getFileNameNoEx before the
			// table-id lookup.
			fileName = StringUtils.substringAfter(fileName, "_");
			try {
				String tabId = this.tabExcelService
						.getTabIdByExcelName(TabExcelService.getFileNameNoEx(fileName));
				// The id must be non-blank and a substring of this comma-joined list, which names
				// the three importable tables.
				if (StringUtils.isNotBlank(tabId)
						&& "WANG_PRODUCT,WANG_PRO_CAPITAL_RAISE,WANG_PROINCEPTRAISE".contains(tabId)) {
					listMap = this.tabExcelService.importExcel(workbook, tabId);

					if (listMap != null && listMap.size() > 0) {
						if (listMap.get(tabId) != null && listMap.get(tabId).get("error") != null) {

							// The import result is keyed by table id. Its error entry is a list of
							// strings, and only the first one is reported, with a blank shown as
							// 空值.
							List<String> errorList = (List<String>) listMap.get(tabId).get("error");
							if (errorList != null && errorList.size() > 0) {
								String errmesg = errorList.get(0);
								if (StringUtils.isBlank(errmesg)) {
									errmesg = "空值";
								}
								return new EasyResult4FormSubmit(false,
										"数据:" + errmesg + " ,发起机构内部产品代码/产品代码字段值有误! ").toJson();

							}

						}
					}

				} else {
					return new EasyResult4FormSubmit(false, "目前只限《产品注册》、《产品起始募集信息》、《募集信息录入》的导入!")
							.toJson();
				}

			} catch (Exception e) {
				logger.error("importExcel()", e);
				// Failures in lookup or import come back with the exception's own message.
				return new EasyResult4FormSubmit(false, e.getMessage()).toJson();
			}
			// Reached when no error list comes back, including a null or empty result map.
			return new EasyResult4FormSubmit(true, "导入或更新成功!").toJson();
		} catch (Exception e) {
			logger.error("importExcel(MultipartFile) - exception ignored", e);
			// Covers reading the upload and building the workbook, for example a file whose suffix
			// is right but whose content is not a workbook.
			return new EasyResult4FormSubmit(false, "程序错误，请重新导入！").toJson();
		}
	}

}
