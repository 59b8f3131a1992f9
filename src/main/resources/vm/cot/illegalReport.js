#parse("vm/pub/grid.js")
(function () {
	document.title = '非法数据反馈';
	jesElement(document.body, 'h2', '非法数据反馈');
	var form = jesElement(document.body, 'div');
	jesElement(form, 'label', '文件名 ');
	var fileName = jesElement(form, 'input');
	function showDetails(name) {
		jesGet('getIllegalDetails.do?f=*.0402.getIllegalReport', true).then(function (script) {
			(0, eval)(script)(name);
		});
	}
	var columns = jesColumns([['文件名', 'FILE_NAME'], ['入库日期', 'STORAGE_DATE'], ['记录总数', 'DATA_TOTAL']]);
	columns.push({text: '明细', render: function (row) {
		return jesButton(null, '查看', function () {
			showDetails(row.FILE_NAME);
		});
	}});
	var grid = new JesGrid(document.body, columns, 'getIllegalReport.ajax?f=*.0402.getIllegalReport', 'list', 'total', 20);
	jesButton(form, '查询', function () {
		grid.params = {'f.FILE_NAME:like': fileName.value};
		grid.load(0);
	}).click();
})();
