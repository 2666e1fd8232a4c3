// Shared by home and content: Java bridge, labels, alert and the menu dialogs.
var Q = new URLSearchParams(location.search), ZH = /^zh/i.test(Q.get('lang') || ''), H = {}, O = {}, cur = null, upUrl = '', offPath = '';
var T = {Add: ['新建项目', 'New project'], Download: ['下载', 'Download'], CheckUpdates: ['检查更新', 'Check updates'],
	OfflineUpgrade: ['离线升级', 'Offline upgrade'], About: ['关于', 'About'], SwitchLangZH: ['切换为中文', 'Switch to Chinese'],
	SwitchLangEN: ['切换为英文', 'Switch to English'], AuthCode: ['授权码', 'Authorization code'], SaveAs: ['另存为', 'Save as'],
	close: ['关闭', 'Close'], ok: ['确定', 'OK'], browse: ['浏览', 'Browse'], search: ['搜索设备', 'Search devices'],
	searching: ['搜索中…', 'Searching…'], searchEnd: ['搜索结束', 'Search finished'], name: ['名称', 'Name'], folder: ['文件夹', 'Folder'],
	path: ['项目文件', 'Project file'], upgrade: ['升级', 'Upgrade'], restart: ['重启', 'Restart'], choose: ['选择升级包', 'Choose package'],
	install: ['安装', 'Install'], version: ['版本', 'Version'], buildTime: ['构建时间', 'Build time'], cur: ['当前版本', 'Current version'],
	newVer: ['新版本', 'New version'], newest: ['已是最新版本', 'Up to date'], fail: ['失败', 'Failed'],
	langAsk: ['切换语言需要重启，是否继续？', 'Switching the language restarts the app. Continue?'],
	full: ['打开的项目已达上限，请先关闭一个项目。', 'As many projects are open as can be: close one first.']};
function $(i) { return document.getElementById(i); }
function t(k) { return T[k] ? T[k][ZH ? 0 : 1] : k; }
function show(i, v) { $(i).textContent = v == null ? '' : typeof v == 'string' ? v : JSON.stringify(v); }
function tr() {
	document.documentElement.lang = ZH ? 'zh' : 'en';
	document.querySelectorAll('[data-t]').forEach(function (e) { e.textContent = t(e.dataset.t); });
	document.querySelectorAll('[data-p]').forEach(function (e) { e.placeholder = t(e.dataset.p); });
}
// cb gets the parsed OperateStatus
function cj(method, params, cb) {
	var done = function (s) { var r; try { r = JSON.parse(s); } catch (e) { r = {status: -1, msg: String(s)}; } if (cb) cb(r); };
	if (!window.CallJava) return done('no CallJava');
	window.CallJava({request: JSON.stringify({method: method, params: params || []}), onSuccess: done,
		onFailure: function (c, m) { done(JSON.stringify({status: -1, msg: m || String(c)})); }});
}
function req(url, data, cb) {
	fetch('../../../project/' + url, data ? {method: 'POST', body: new URLSearchParams(data)} : {})
		.then(function (r) { return r.json(); }).then(cb, function (e) { cb({status: -1, msg: String(e)}); });
}
function out(id) {
	return function (r) { show(id, r.status ? 'Error: ' + (r.msg || '') : r.data == null ? 'OK' : r.data); };
}
// Java sends Java2Js("m", [p1, p2]); a spread call Java2Js("m", p1, p2) works as well
function args(a, i) { return a.length == i + 1 && Array.isArray(a[i]) ? a[i] : [].slice.call(a, i); }
function Java2Js(m) { var f = H[m]; return f ? f.apply(null, args(arguments, 1)) : undefined; }
function Java2JsWithResult(sid, m) {
	var r = Java2Js.apply(null, [m].concat(args(arguments, 2)));
	if (window.JsResult) window.JsResult({request: JSON.stringify({sid: sid, result: r == null ? '' : typeof r == 'string' ? r : JSON.stringify(r)}),
		onSuccess: function () {}, onFailure: function () {}});
}
function openDlg(n) {
	var d = $('dlg-' + n);
	if (!d) return;
	if (cur) cur.hidden = true; else cj('ProgramBlocked', [true]);
	d.hidden = false;
	cur = d;
	if (O[n]) O[n]();
}
function closeDlg() {
	if (!cur) return;
	cur.hidden = true;
	cur = null;
	cj('ProgramBlocked', [false]);
}
// New project asks the service first: with the most projects open the alert stands instead of the dialog
function newProject() {
	req('isProjectFull', null, function (r) { if (r.data === true) H.AlertMessage({type: 'warning', message: t('full')}); else openDlg('Add'); });
}
H.OpenDialog = function (n) { if (n == 'Add') newProject(); else openDlg(n); };
H.AlertMessage = function (o) { var a = $('alert'); a.textContent = o && o.message || o; a.className = o && o.type || ''; a.hidden = false; };
H.DisplayDialogShadow = function () {
	var d = cur;
	if (d) { d.classList.add('flash'); setTimeout(function () { d.classList.remove('flash'); }, 600); }
};
H.SetIP = function (s) {
	var d = s && s.data || {};
	if (d.end) return show('searchState', t('searchEnd'));
	var li = document.createElement('li');
	li.textContent = d.internalIp + ' ' + (d.deviceDescription || '');
	$('ipList').appendChild(li);
};
function search() { $('ipList').innerHTML = ''; show('searchState', t('searching')); cj('StartSearchIP', ['local']); }
function pick(id, m, p) { cj(m, p, function (r) { if (r.data) $(id).value = r.data; }); }
function addOk() {
	show('addMsg', '…');
	req('create', {name: $('addName').value, path: $('addPath').value}, function (r) {
		show('addMsg', r.status ? r.msg : r.data);
		if (!r.status) closeDlg();
	});
}
function download() {
	req('download', {path: $('dlPath').value}, function (r) { out('dlMsg')(r); if (!r.status) closeDlg(); });
}
O.Add = function () { show('addMsg', ''); };
O.Download = function () { show('dlMsg', ''); };
O.CheckUpdates = function () {
	show('updCur', '…'); show('updVersion', ''); show('updUrl', ''); show('updMsg', '');
	$('upgradeBtn').hidden = $('updRestart').hidden = true;
	cj('CheckIDEUpdate', [], function (r) {
		var d = r.data || {};
		upUrl = d.url || '';
		show('updCur', t('cur') + ': ' + (d.curVersion || ''));
		show('updVersion', d.version ? t('newVer') + ': ' + d.version + ' ' + (d.description || '') : t('newest'));
		show('updUrl', upUrl);
		$('upgradeBtn').hidden = !upUrl;
		if (r.status) show('updMsg', r.msg);
	});
};
function upgrade() {
	show('updMsg', '…');
	cj('ExecuteUpgrade', [upUrl], function (r) {
		show('updMsg', r.data === true ? '' : t('fail'));
		$('updRestart').hidden = r.data !== true;
	});
}
O.OfflineUpgrade = function () { offPath = ''; show('offInfo', ''); show('offMsg', ''); $('offInstall').hidden = $('offRestart').hidden = true; };
function offChoose() {
	cj('InstallRepository', [{extensions: ['*.zip'], names: ['(*.zip)']}], function (r) {
		if (r.status) return show('offMsg', r.msg);
		if (!r.data) return;
		offPath = r.data.path;
		show('offInfo', t('version') + ': ' + r.data.version + ' ' + offPath);
		$('offInstall').hidden = false;
	});
}
function offInstall() {
	show('offMsg', '…');
	cj('ExecuteInstall', [offPath], function (r) { show('offMsg', r.status ? r.msg : ''); $('offRestart').hidden = !!r.status; });
}
function B(id, k, f, h) { return '<button id="' + id + '" data-t="' + k + '" onclick="' + f + '"' + (h ? ' hidden' : '') + '></button> '; }
function D(n, body) {
	return '<div id="dlg-' + n + '" class="dlg" hidden><h3 data-t="' + n + '"></h3>' + (body || '') + '<p>' + B('close-' + n, 'close', 'closeDlg()') + '</p></div>';
}
var restart = "cj('RestartIDE')";
document.head.insertAdjacentHTML('beforeend', '<style>body{font:14px sans-serif;margin:12px}'
	+ '.dlg{position:fixed;top:12%;left:50%;transform:translateX(-50%);background:#fff;border:2px solid #444;padding:10px;min-width:380px;box-shadow:0 0 0 100vmax rgba(0,0,0,.25)}'
	+ '.flash{border-color:red;outline:4px solid red}#alert{padding:8px;background:#fdd;border:1px solid #c00;margin-bottom:8px}#alert.warning{background:#ffd}</style>');
document.body.insertAdjacentHTML('afterbegin', '<div id="alert" hidden onclick="this.hidden=true"></div>');
document.body.insertAdjacentHTML('beforeend', D('Add', '<p><input id="addName" data-p="name"> <input id="addPath" data-p="folder" size="30"> '
		+ B('addBrowse', 'browse', "pick('addPath','GetDirectory')") + '</p><p>' + B('addOk', 'ok', 'addOk()') + '<span id="addMsg"></span></p>')
	+ D('Download', '<p>' + B('searchBtn', 'search', 'search()') + '<span id="searchState"></span></p><ul id="ipList"></ul><p><input id="dlPath" data-p="path" size="30"> '
		+ B('dlBrowse', 'browse', "pick('dlPath','GetFilePath',[{extension:'ea'}])") + B('dlBtn', 'Download', 'download()')
		+ '<span id="dlMsg"></span></p>')
	+ D('CheckUpdates', '<p id="updCur"></p><p id="updVersion"></p><p id="updUrl"></p><p>' + B('upgradeBtn', 'upgrade', 'upgrade()', 1)
		+ B('updRestart', 'restart', restart, 1) + '<span id="updMsg"></span></p>')
	+ D('OfflineUpgrade', '<p>' + B('offChoose', 'choose', 'offChoose()') + '</p><p id="offInfo"></p><p>' + B('offInstall', 'install', 'offInstall()', 1)
		+ B('offRestart', 'restart', restart, 1) + '<span id="offMsg"></span></p>')
	+ D('About', '<p><span data-t="version"></span>: <span id="aboutVersion"></span></p><p><span data-t="buildTime"></span>: <span id="aboutBuildTime"></span></p>')
	+ D('SwitchLangZH', '<p data-t="langAsk"></p>' + B('langZH', 'ok', "cj('SetLang',['zh'])"))
	+ D('SwitchLangEN', '<p data-t="langAsk"></p>' + B('langEN', 'ok', "cj('SetLang',['en'])"))
	+ D('AuthCode') + D('SaveAs'));
show('aboutVersion', Q.get('version'));
show('aboutBuildTime', Q.get('buildTime'));
