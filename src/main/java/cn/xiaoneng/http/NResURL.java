/*
 * Holds path fragments that callers append to a server base address; GoodsInfoManager, for
 * instance, appends trail, then the site id and a navigation path. The imstatus entries group the
 * push reporting endpoints.
 */
package cn.xiaoneng.http;

public class NResURL {
	public static final String server_visitor = "/api/gate/visitant/";
	public static final String server_kf = "/api/gate/kf/";
	public static final String ntid = "/guest/ntid";
	public static final String token = "/guest/token";
	public static final String trail = "/enterprises/";
	public static final String leave_msg = "/leaveMsg/addLeaveMsg/";
	public static final String fast_question ="/storage/fastQuestion";
	//推送，上报token,添加删除账号
	public static final String uploadAppSecret ="/imstatus/uploadAppSecret";
	public static final String reportDeviceStatus ="/imstatus/reportDeviceStatus";
	public static final String removeDeviceStatus ="/imstatus/removeDeviceStatus";
	public static final String reportPushInfo ="/imstatus/reportPushInfo";
}
