#parse("vm/pub/grid.js")
(function () {
	var result = {total: $result.total, datas: [#foreach($row in $result.datas){#foreach($f in $fields)'$f': '$!row.get($f)', #end}, #end]};
	var columns = [#foreach($c in $columns){text: '$c.text', dataIndex: '$c.dataIndex'#if($c.handler), handler: $c.handler#end}, #end];
	var panel = jesElement(document.body, 'div');
#if($hidden)
	panel.style.display = 'none';
#end
	jesElement(panel, 'h3', '$text（$count）');
	var me = new JesGrid(panel, columns.map(function (c) {
		return !c.handler ? c : {text: c.text, render: function (row) {
			return jesButton(null, c.text, function () {
				c.handler(me, 0, 0, null, null, {get: function (name) {
					return row[name];
				}});
			});
		}};
	}), '$!url', 'datas', 'total', Math.max(result.datas.length, 1));
	/* opens url in a new browser tab */
	me.viewDataFill = function (target, title, ssId, url, iconCls) {
		window.open(url, ssId + '_' + title);
	};
	me.params = {#foreach($k in $params.keySet())'$k': '$params.get($k)', #end};
	me.show(result.datas, result.total);
})();
