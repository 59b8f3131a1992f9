/* Shared by the screens: requests, elements, and a table paged by start/limit */
function jesGet(url, asText) {
	return fetch(url, {credentials: 'same-origin'}).then(function (r) {
		if (!r.ok) {
			throw new Error(r.status + ' ' + url);
		}
		return asText ? r.text() : r.json();
	});
}

function jesElement(parent, tag, text) {
	var el = document.createElement(tag);
	if (text != null) {
		el.textContent = text;
	}
	if (parent) {
		parent.appendChild(el);
	}
	return el;
}

function jesButton(parent, text, handler) {
	var button = jesElement(parent, 'button', text);
	button.type = 'button';
	button.onclick = handler;
	return button;
}

/* a panel of the page with this id, emptied, under a title */
function jesPanel(id, title) {
	var panel = document.getElementById(id) || jesElement(document.body, 'div');
	panel.id = id;
	panel.innerHTML = '';
	jesElement(panel, 'h3', title);
	return panel;
}

/* [[text, dataIndex], ...] to columns */
function jesColumns(pairs) {
	return pairs.map(function (p) {
		return {text: p[0], dataIndex: p[1]};
	});
}

/* columns: {text, dataIndex} or {text, render: function (row) giving text or an element};
   url answers the rows under listKey and their number under totalKey */
function JesGrid(parent, columns, url, listKey, totalKey, pageSize) {
	var me = this;
	me.params = {};
	me.start = 0;
	me.el = jesElement(parent, 'div');
	me.table = jesElement(me.el, 'table');
	me.table.border = 1;
	me.table.style.borderCollapse = 'collapse';
	var prev = jesButton(me.el, '上一页', function () {
		me.load(me.start - pageSize);
	});
	var next = jesButton(me.el, '下一页', function () {
		me.load(me.start + pageSize);
	});
	var info = jesElement(me.el, 'span');
	me.show = function (rows, total) {
		me.table.innerHTML = '';
		var head = me.table.insertRow();
		columns.forEach(function (c) {
			jesElement(head, 'th', c.text);
		});
		rows.forEach(function (row) {
			var tr = me.table.insertRow();
			columns.forEach(function (c) {
				var value = c.render ? c.render(row) : row[c.dataIndex];
				var td = tr.insertCell();
				if (value instanceof Node) {
					td.appendChild(value);
				} else {
					td.textContent = value == null ? '' : value;
				}
			});
		});
		info.textContent = ' 共 ' + total + ' 条';
		prev.disabled = me.start <= 0;
		next.disabled = !url || me.start + pageSize >= total;
	};
	me.load = function (start) {
		me.start = Math.max(start || 0, 0);
		var query = new URLSearchParams(me.params);
		query.set('start', me.start);
		query.set('limit', pageSize);
		return jesGet(url + '&' + query).then(function (r) {
			me.show(r[listKey], r[totalKey]);
		});
	};
}
