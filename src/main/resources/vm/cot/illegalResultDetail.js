(function (fileName) {
	var certType = $certType;
	var ptyCountry = $ptyCountry;
	function nameOf(dict, code) {
		return dict[code] ? dict[code].keyDesc : code;
	}
	var panel = jesPanel('illegalDetails', fileName + ' 非法数据明细');
	var grid = new JesGrid(panel, [{text: '证件类型', render: function (row) {
		return nameOf(certType, row.CERT_TYPE_CODE);
	}}, {text: '国家/地区', render: function (row) {
		return nameOf(ptyCountry, row.PTY_COUNTRY_CODE);
	}}, {text: '证件号码', dataIndex: 'ID_CODE'}],
		'getIllegalDetailsList.ajax?f=*.0402.getIllegalReportList&FILE_NAME=' + encodeURIComponent(fileName), 'list', 'total', 20);
	grid.load(0);
})
