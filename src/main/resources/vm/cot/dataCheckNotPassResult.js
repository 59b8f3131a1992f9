function (row) {
	var conditions = {'f.t.table_name:eq': row.REPORTKEY, 'f.t.org_id:eq': row.GB_ORGANKEY, 'f.t.data_dt:eq': row.GB_DATA_DT};
	var panel = jesPanel('checkResult', row.REPORTNAME + ' ' + row.INST_NAME + ' ' + row.GB_DATA_DT + ' 校验未通过记录');
	jesButton(panel, '导出Excel', function () {
		tabCreator('校验错误记录', 'reportCheckErroExcel.do?f=COT.0002&' + new URLSearchParams(conditions));
	});
	var grid = new JesGrid(panel, jesColumns([['报表名称', 'REPORT_NAME'], ['字段名称', 'COL_NAME2'], ['规则', 'RULE_ID'],
		['错误级别', 'ERROR_LEVEL'], ['错误描述', 'ERROR_DES']]), 'getCheckResultList.ajax?f=COT.0002', 'list', 'count', 20);
	grid.params = conditions;
	grid.load(0);
}
