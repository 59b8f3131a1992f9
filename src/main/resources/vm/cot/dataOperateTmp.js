#parse("vm/pub/grid.js")
(function () {
	var isHighAuth = '$isHighAuth';
	var tabCreator = $tabCreator;
	var dataCheckNotPassResult = $dataCheckNotPassResult;
	var reports = [#foreach($r in $reporttableList)['$r.REPORT_KEY', '$r.REPORT_NAME'], #end];
	var organs = [#foreach($o in $organList)['$o.ORG_ID', '$o.INST_NAME'], #end];
	var dates = [#foreach($d in $dataDateList)['$d.GB_DATA_DT', '$d.GB_DATA_DT'], #end];

	document.title = '$title';
	jesElement(document.body, 'h2', '$title');
	var form = jesElement(document.body, 'div');
	function choice(label, name, options) {
		jesElement(form, 'label', label);
		var select = jesElement(form, 'select');
		select.name = name;
		[['', '全部']].concat(options).forEach(function (o) {
			jesElement(select, 'option', o[1]).value = o[0];
		});
		return select;
	}
	var selects = [choice('报表 ', 'f.r.REPORTKEY:eq', reports), choice(' 机构 ', 'f.r.GB_ORGANKEY:eq', organs),
		choice(' 数据日期 ', 'f.r.GB_DATA_DT:like', dates)];

	var columns = jesColumns([['报表', 'REPORTNAME'], ['机构', 'INST_NAME'], ['数据日期', 'GB_DATA_DT'],
		['未校验', 'NOTCHECK'], ['校验成功', 'SUCCESSCHECK'], ['校验失败', 'FAILCHECK'], ['合计', 'TOTAL'],
		['字段校验失败', 'COLSCHECKFAIL'], ['补录', 'DATAFILL'], ['复核', 'DATAREVIEW'], ['审核', 'DATAAUDIT'],
		['完成', 'DATAFINISH'], ['未打包', 'NOTPACK'], ['已打包', 'HADPACK'], ['已发送', 'HADSEND'],
		['反馈成功', 'BACKSUCCESS'], ['反馈失败', 'BACKFAIL']]);
	if (dataCheckNotPassResult !== 'N') {
		columns.push({text: '校验未通过', render: function (row) {
			return jesButton(null, '查看', function () {
				dataCheckNotPassResult(row);
			});
		}});
	}
	var grid = new JesGrid(document.body, columns, 'getReportDataStore.ajax?f=COT.0001', 'reportData', 'total', 20);
	jesButton(form, '查询', function () {
		grid.params = {isHighAuth: isHighAuth};
		selects.forEach(function (s) {
			grid.params[s.name] = s.value;
		});
		grid.load(0);
	}).click();
})();
