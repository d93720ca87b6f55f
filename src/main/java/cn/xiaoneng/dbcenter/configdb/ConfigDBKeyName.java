package cn.xiaoneng.dbcenter.configdb;

/**
 * Each name is also a column of the config table, so renaming one detaches its stored data.
 */
public enum ConfigDBKeyName {
	callback,//平台点击个人头像回调，包含了所有基本的用户信息
	token,
	ntid,
	app,
	localConfig,//包含api_key和site_id，代表渠道信息
	NMachineid,//代表设备的唯一标识值
	chatwindowsettings,
	saveServer,//导航配置的地址对象
	ntloginuserinfo,//接口：/enterprises/<siteid>/navigations/Login的返回结果，包含用户身份
	//推送
	UPLOAD_PUSH, //上传push相关信息
	ENABLE_INPUT_GUIDE, //是否启用输入引导；true,启用  false,不启用
}
