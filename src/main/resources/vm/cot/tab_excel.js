#parse("vm/pub/grid.js")
(function () {
	var organs = $organList;
	document.title = '报表Excel导入导出';
	jesElement(document.body, 'h2', '报表Excel导入导出');
	jesElement(document.body, 'h3', '机构');
	(function tree(parent, nodes) {
		var ul = jesElement(parent, 'ul');
		nodes.forEach(function (node) {
			tree(jesElement(ul, 'li', node.id + ' ' + node.text), node.children);
		});
	})(document.body, organs);

	var form = jesElement(document.body, 'div');
	jesElement(form, 'label', '数据日期 ');
	var date = jesElement(form, 'input');
	date.type = 'date';
	var columns = jesColumns([['报表', 'TAB_NAME'], ['表名', 'TAB_ID'], ['数据量', 'TAB_DATA_COUNT']]);
	columns.push({text: '导出', render: function (row) {
		var link = jesElement(null, 'a', '导出Excel');
		link.href = 'TabexportExcel.do?f=Tab.0203&TAB_ID=' + encodeURIComponent(row.TAB_ID);
		return link;
	}});
	var grid = new JesGrid(document.body, columns, 'getTabRecord.ajax?f=*.0402.getTabRecord', 'list', 'total', 20);
	jesButton(form, '查询', function () {
		// PDATE holds yyyyMMdd; no date, no condition
		grid.params = date.value ? {'f.TAB_DATA_DATE:eq': date.value.replace(/-/g, '')} : {};
		grid.load(0);
	}).click();

	jesElement(document.body, 'h3', '导入');
	var upload = jesElement(document.body, 'form');
	var file = jesElement(upload, 'input');
	file.type = 'file';
	file.name = 'importPath';
	file.accept = '.xls,.xlsx';
	jesButton(upload, '导入', function () {
		fetch('importExcel.do?f=Tab.0203.importExcel', {method: 'POST', body: new FormData(upload), credentials: 'same-origin'})
			.then(function (r) {
				return r.json();
			}).then(function (r) {
				message.textContent = r.msg;
				grid.load(grid.start);
			});
	});
	var message = jesElement(upload, 'span');
})();
