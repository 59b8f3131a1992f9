/*
 * Serves the COT data-operation pages. Each of five page handlers fills a map of flags for one
 * stage: fill, check, review, fill statistics or top-authority modify. makeTemplate merges that
 * map into the shared vm/cot/dataOperateTmp.js template and stores it as model content for the
 * nojsp view. The report list, institution list and data-date list come from DataOperateTmpService
 * in every handler. Two ajax handlers return a page of rows plus a count for grids. reportExcel
 * exports check-error rows to Excel through SQL built from the request filters.
 */
package jes.ioc.web.c.cot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.s.cot.DataOperateTmpService;
import jes.ioc.s.uform.ContentProvider;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.ExcelExportService;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller // 数据填报

public class DataOperateTmpController {
	// 数据录入
	@Autowired
	private DataOperateTmpService dataOperateTmpService;

	/**
	 * Supplies the COT tab-creator script to every page, and the check-failure script only to
	 * dataCheck.
	 */
	@Autowired
	private ContentProvider contentProvider;

	/**
	 * Used only by reportExcel.
	 */
	@Autowired
	private ExcelExportService excelExportService;

	/**
	 * 数据填报(录入)
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "dataFill.do", params = "f=COT.0001")
	public String dataFill(ModelMap model) {

		// hm carries every template variable. makeTemplate adds allowForceSubmit afterwards, so
		// that key set here would be overwritten.
		Map<String, Object> hm = new HashMap<String, Object>();
		hm.put("title", "数据填报");
		hm.put("isHighAuth", "N");
		hm.put("nodeId", "N01");

		hm.put("red", "dataFill");
		hm.put("sendStat", "");

		hm.put("batchCheck", false);
		hm.put("submit", false);
		hm.put("forceSubmit", false);
		hm.put("allCheck", true);
		hm.put("review", true);
		hm.put("back", true);

		hm.put("action", "FILL");

		hm.put("reporttableList", dataOperateTmpService.getReportNameList());
		hm.put("organList", dataOperateTmpService.getInstList());
		hm.put("dataDateList", dataOperateTmpService.getPre10DataDateList());
		hm.put("tabCreator", contentProvider.getTabCreatorScript("COT"));
		// Passed as the quoted literal 'N'. Only dataCheck supplies a generated script under this
		// key.
		hm.put("dataCheckNotPassResult", "'N'");

		// The merged script goes into the model under content. Every page handler here returns the
		// same nojsp view.
		makeTemplate(model, hm);
		return "nojsp";
	}

	/**
	 * 数据校验
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "dataCheck.do", params = "f=COT.0002")
	public String dataCheck(ModelMap model) {
		Map<String, Object> hm = new HashMap<String, Object>();
		hm.put("title", "数据校验");
		hm.put("isHighAuth", "N");
		hm.put("nodeId", "N01");

		hm.put("red", "dataCheck");
		hm.put("sendStat", "");

		hm.put("batchCheck", false);
		hm.put("submit", true);
		hm.put("forceSubmit", true);
		hm.put("allCheck", false);
		hm.put("review", true);
		hm.put("back", true);

		// dataFillStatistic also uses QUERY. It differs from this page in batchCheck, allCheck,
		// red and title.
		hm.put("action", "QUERY");

		hm.put("reporttableList", dataOperateTmpService.getReportNameList());
		hm.put("organList", dataOperateTmpService.getInstList());
		hm.put("dataDateList", dataOperateTmpService.getPre10DataDateList());
		hm.put("tabCreator", contentProvider.getTabCreatorScript("COT"));
		// Only this handler takes dataCheckNotPassResult from contentProvider. The other handlers
		// pass 'N'.
		hm.put("dataCheckNotPassResult", contentProvider.getDataCheckNotPassResultScript());

		makeTemplate(model, hm);
		return "nojsp";
	}

	/**
	 * 数据复核
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "dataReview.do", params = "f=COT.0003")
	public String dataReview(ModelMap model) {
		Map<String, Object> hm = new HashMap<String, Object>();
		hm.put("title", "数据复核");
		hm.put("isHighAuth", "N");
		// Review runs at node N02. Fill, check and statistics use N01, and high-authority modify
		// uses N99.
		hm.put("nodeId", "N02");

		hm.put("red", "dataReview");
		hm.put("batchCheck", true);
		hm.put("submit", true);
		hm.put("forceSubmit", true);
		hm.put("allCheck", true);
		hm.put("review", false);
		hm.put("back", false);
		hm.put("sendStat", "");
		hm.put("action", "CHECK");
		// Config key COT.COT_FOUR_EYES, defaulting to N. No other handler sets isFourEyes.
		hm.put("isFourEyes", JesConfig.getConfigValue("COT.COT_FOUR_EYES", "N"));

		hm.put("reporttableList", dataOperateTmpService.getReportNameList());
		hm.put("organList", dataOperateTmpService.getInstList());
		hm.put("dataDateList", dataOperateTmpService.getPre10DataDateList());
		hm.put("tabCreator", contentProvider.getTabCreatorScript("COT"));
		hm.put("dataCheckNotPassResult", "'N'");

		makeTemplate(model, hm);
		return "nojsp";
	}

	/**
	 * 数据填报统计
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "dataFillStatistic.do", params = "f=COT.0005")
	public String dataFillStatistic(ModelMap model) {

		Map<String, Object> hm = new HashMap<String, Object>();
		hm.put("title", "数据填报统计");
		hm.put("isHighAuth", "N");
		hm.put("nodeId", "N01");

		hm.put("red", "dataFillStatistic");
		hm.put("sendStat", "");

		hm.put("batchCheck", true);
		hm.put("submit", true);
		hm.put("forceSubmit", true);
		hm.put("allCheck", true);
		hm.put("review", true);
		hm.put("back", true);

		hm.put("action", "QUERY");

		hm.put("reporttableList", dataOperateTmpService.getReportNameList());
		hm.put("organList", dataOperateTmpService.getInstList());
		hm.put("dataDateList", dataOperateTmpService.getPre10DataDateList());
		hm.put("tabCreator", contentProvider.getTabCreatorScript("COT"));
		hm.put("dataCheckNotPassResult", "'N'");

		makeTemplate(model, hm);
		return "nojsp";
	}

	/**
	 * 最高权限数据修改
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "highDataModify.do", params = "f=COT.0006")
	public String highDataModify(ModelMap model) {

		Map<String, Object> hm = new HashMap<String, Object>();
		hm.put("title", "最高权限数据修改");
		// isHighAuth Y and sendStat 0 appear only on this page. Every other handler sends N and an
		// empty sendStat.
		hm.put("isHighAuth", "Y");

		hm.put("red", "highDataModify");
		hm.put("sendStat", "0");
		hm.put("nodeId", "N99");

		hm.put("batchCheck", false);
		hm.put("submit", true);
		hm.put("forceSubmit", true);
		hm.put("allCheck", true);
		hm.put("review", true);
		hm.put("back", false);

		hm.put("action", "MOD");

		hm.put("reporttableList", dataOperateTmpService.getReportNameList());
		hm.put("organList", dataOperateTmpService.getInstList());
		hm.put("dataDateList", dataOperateTmpService.getPre10DataDateList());
		hm.put("tabCreator", contentProvider.getTabCreatorScript("COT"));
		hm.put("dataCheckNotPassResult", "'N'");

		makeTemplate(model, hm);
		return "nojsp";
	}

	private void makeTemplate(ModelMap model, Map<String, Object> hm) {
		// Read from config on every page render, defaulting to N, and added after the handler's
		// own keys.
		hm.put("allowForceSubmit", JesConfig.getConfigValue("COT.COT_ALLOW_FORCE_SUBMIT", "N"));
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/cot/dataOperateTmp.js", hm));
	}

	/**
	 * 数据录入 -- 数据维护 ---- 数据列表
	 */
	@RequestMapping(value = "getReportDataStore.ajax", params = "f=COT.0001")
	@ResponseBody
	public Map<String, Object> getUpReportModify(@RequestParam(value = "start") int start,
			@RequestParam(value = "limit") int limit, @RequestParam Map<String, String> mp) {
		Map<String, Object> map = new HashMap<>();

		// The count and the page use the same map mp. Because a @RequestParam Map binds every
		// request parameter, mp also holds start and limit.
		int total = dataOperateTmpService.getReportDataCount(mp);
		List<Map<String, Object>> reportData = dataOperateTmpService.getReportDataStore(start, limit, mp);

		map.put("total", total);
		map.put("reportData", reportData);

		return map;
	}

	/**
	 * 数据录入 -- 数据校验 ---- 校验错误记录列表
	 */
	@ResponseBody
	@RequestMapping(value = "getCheckResultList.ajax", params = "f=COT.0002")
	public Map<String, Object> getT30CheckResultList(@RequestParam(value = "start") int start,
			@RequestParam(value = "limit") int limit, @RequestParam Map<String, String> conditionMap) {

		List<Map<String, Object>> list = dataOperateTmpService.getCheckResultList(start, limit, conditionMap);
		int count = dataOperateTmpService.getCheckResultListCount(conditionMap);

		Map<String, Object> map = new HashMap<>();
		// The keys are count and list here, whereas getUpReportModify returns total and
		// reportData. The client grid must read these names.
		map.put("count", count);
		map.put("list", list);

		return map;
	}

	/**
	 * 校验错误表结果数据导出excel表
	 */
	@RequestMapping(value = "reportCheckErroExcel.do", params = "f=COT.0002")
	public void reportExcel(@RequestParam HashMap<String, String> map, HttpServletResponse response) {

		// Used only in the file name. The whole map, this key included, goes to
		// JdbcUtil.makeSqlCondition.
		String tableName = map.get("f.t.table_name:eq");

		// The column aliases become the Chinese export headers. ${condition} is left in the SQL
		// for JdbcUtil.makeSqlCondition, which receives the map and this SQL next.
		String sql = "select t.ss_id as 子系统名,"
				+ "t.table_name as 表名,"
				+ "t.org_id as 机构号,"
				+ "t.data_dt as 报告期,"
				+ "t.bus_id as 业务主键,"
				+ "t1.col_name as 传输字段名,"
				+ "t.rule_imp_id as 规则实例编码,"
				+ "t.rule_id as 规则定义编码,"
				+ "t.error_level as 错误级别,"
				+ "t.error_des as 错误描述  "
				+ "from t30_check_result t left join t30_report_cols t1 on (t.table_name=t1.report_key and t.col_name=t1.col_id) "
				+ " where (1=1)  ${condition}";
		sql = JdbcUtil.makeSqlCondition(map, sql);
		// String concatenation turns a missing table filter into the text null, giving today +
		// "_null_错误记录".
		String fileName = DateUtil.getToday() + "_" + tableName + "_错误记录";

		excelExportService.export(sql, response, fileName);
	}
}
