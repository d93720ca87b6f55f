/*
 * Builds visitor trail JSON from TrailCollector values and posts it to the trail server on a pool
 * thread. getConfigfromTrailCloud reads the site's collector status into trailConfig, which
 * createJson checks; without that call trailConfig stays 1 and trails are sent. upLoadTrail checks
 * the session, asks createJson for the payload and hands it to uploadTrailInfo, which posts the
 * last list entry. Push trails go out until a post for the current ntid gets a reply holding key
 * "10"; after that, trailMap blocks them for that ntid.
 */
package cn.xiaoneng.trailcollector;

import android.text.TextUtils;

import cn.xiaoneng.account.XNAccountManager;
import cn.xiaoneng.conversation.msgutil.NJSONObject;
import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.push.PushManagerFactory;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrailManager {
	private TrailManager(){
		 trailMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
	}
	/**
	 * Keys are ntids; a true value means a push trail for that ntid already got a reply, and
	 * upLoadTrail then skips further push trails for it.
	 */
	private Map<String, Boolean> trailMap = null;

	private static TrailManager manager = null;
	public static TrailManager getInstance(){
		if(manager == null) {
			manager = new TrailManager();
		}
		return manager;
	}
	/**
	 * After this, getInstance builds a new manager, so trailMap starts empty and trailConfig is
	 * back to 1.
	 */
	public void destroyInstance(){
		if(manager != null) manager = null;
	}

	/**
	 * Replaced with a new Vector at the start of every upLoadTrail call, so it holds only the one
	 * payload of that call.
	 */
	private Vector<JSONObject> mList = null;
	public void getConfigfromTrailCloud() {
		Map<String,String> servers = NServersManager.getInstance().getServer("轨迹");
		// With no trail server entry the request is skipped and trailConfig keeps whatever value
		// it had.
		if (servers != null) {
			String url = servers.get("trail_server") + "/enterprises/"+ GlobalUtilFactory.siteId +"/collector";
			Map<String, String> map = NHttpUitls.getInstance().doGet(url);
			if (!TextUtils.isEmpty(map.get("10"))){
				try {
					JSONObject jso = new JSONObject(map.get("10"));
					// status 0 disables trails, and createJson then returns null for any non-null
					// trail; an unreadable or empty response, or one without status, falls back
					// to 1.
					trailConfig = jso.optInt("status", 1);
				    NLogger.t("轨迹").json(jso.toString());
                } catch (Exception e){
                    trailConfig = 1;
					NLogger.t("轨迹").i("采用默认全部发送");
				}
			} else {
				trailConfig = 1;
				NLogger.t("轨迹").i("采用默认全部发送");
			}
		}
	}

	/**
	 * 提交小能轨迹数据
	 * @param trailType 轨迹类型
	 * @param list 上传轨迹的集合
	 */
	private  int uploadTrailInfo(final TrailType trailType, final Vector<JSONObject> list, final TrailCollector[] trails) {
		// Returns 0 for an empty list, 2 when no trail server is known or building the request
		// throws, and 1 once the post is queued; the result does not reflect the post's own
		// outcome.
		try {
			if (list == null || list.size() == 0) {
				return 0;
			}
			Map<String,String> servers = NServersManager.getInstance().getServer("轨迹");
			if (servers == null) {
				return 2;
			}
			final String url = servers.get("trail_server") + "/enterprises/"+ GlobalUtilFactory.siteId +"/collector/handler";
			JSONArray jsa = new JSONArray();
			for (JSONObject params : list) {
				if (params == null) continue;
				jsa.put(params);
			}
			// Only the last list entry is posted as "param". A null entry was skipped above, so
			// with a single null entry the array is empty, get throws, and the catch returns 2
			// without posting.
			JSONObject jso = (JSONObject) jsa.get(list.size()-1);
			final Map<String, Object> map = new HashMap<>();
			map.put("action", "json");
			map.put("param", jso.toString());
			// The post runs on a pool thread; trailMap is synchronized, as it is written here and
			// read on the caller's thread.
			NtThreadPools.getInstance().getThread().execute(new Runnable() {
				@Override
				public void run() {
					Map<String,String> doPost = NHttpUitls.getInstance().doPost(url, map);
					NLogger.t("轨迹").i("上传轨迹地址：%s; 返回结果：%s",url,doPost);
					// Only a push trail whose reply contains "10" marks the ntid as done; any
					// other reply leaves it open for another push trail.
					if (doPost.containsKey("10")) {
						if (trailType == TrailType.push) {
							GlobalUtilFactory.pushEnable = true;
							trailMap.put(XNAccountManager.getInstance().getNtid(),true);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
		return 1;
	}

	int trailConfig = 1; // 0:无轨迹 ；1：有轨迹
	public void upLoadTrail(TrailType trailType,TrailCollector... trails) {
		String ntid = SDKCoreManager.getInstance().getNtid();
		String token = SDKCoreManager.getInstance().getToken();
		String appkey =  GlobalUtilFactory.siteId;
		mList = new Vector<>();
		// Without an ntid, token and siteId nothing is built or sent; mList has still been reset
		// just above.
		if(TextUtils.isEmpty(ntid) || TextUtils.isEmpty(appkey) || TextUtils.isEmpty(token)) {
			return;
		}
		if (trailType == TrailType.push) {
			Boolean pushTrailSent = trailMap.get(ntid);
			if (pushTrailSent != null && pushTrailSent) return;
		}
		// createJson returns null when trailConfig is 0 or building fails; the null is still
		// queued, and uploadTrailInfo then sends nothing.
		NJSONObject trailJson = createJson(ntid, token, appkey, trails);
		mList.add(trailJson);
		uploadTrailInfo(trailType,mList, trails);
	}

	/**
	 * 组装上传的轨迹 JSON：other、body、navigation（Web、Terminal、Event、Order、Product、IP、Source）和 custom
	 */

	private NJSONObject createJson(String ntid, String token,
										String appkey, TrailCollector... trails) {
		try {
			NJSONObject mTrail = new NJSONObject();// 轨迹数据拼接
			NJSONObject other = new NJSONObject();
			NJSONObject body = new NJSONObject();
			NJSONObject navigation = new NJSONObject();
			NJSONObject web = new NJSONObject();
			NJSONObject terminal = new NJSONObject();
			JSONArray events = new JSONArray();
			JSONArray orders = new JSONArray();
			JSONArray products = new JSONArray();
			NJSONObject ip = new NJSONObject();
			NJSONObject source = new NJSONObject();
			NJSONObject custom = new NJSONObject();

			// With several trails, the last non-null trail overwrites the single fields in other,
			// body, web, terminal, ip and source. Orders, products and events get one entry per
			// non-null trail, and custom merges all their pairs.
			for (TrailCollector trail : trails) {
				if (trail != null) {
					// Checked only for non-null trails, so a call whose trails are all null still
					// returns a payload of the fixed fields.
					if (trailConfig == 0) return null;
					// 其他信息
					other.put("siteid", appkey);// 账号
					other.put("sid", GlobalUtilFactory.getGlobalUtil().getTrail_sid());// 产生的唯一id
					other.put("uname", SDKCoreManager.getInstance().getUserName());// 访客名称
					other.put("ulevel", GlobalUtilFactory.getGlobalUtil().ulevel);// 会员等级
					other.put("oname", trail.oname);// 公司名
					other.put("landing", trail.landing);// 落地页
					other.put("devicetype","android"); // 设备类型
					other.put("apppushtype",GlobalUtilFactory.pushType); // 推送类型
					if (PushManagerFactory.getInstance() != null) {
						other.put("devicetoken",PushManagerFactory.getInstance().getDeviceToken(GlobalUtilFactory.appContext)); // 推送唯一标识
					}

					// 用户信息
					body.put("nt", ntid); // 一直不为空
					// login is added only when the current user id differs from the default id,
					// which always goes out as cookie.
					if (!GlobalUtilFactory.getGlobalUtil().getDefaultUserId().equals(SDKCoreManager.getInstance().getUserId())) {// 账号不一样，则上传
						body.put("login", SDKCoreManager.getInstance().getUserId()); //登录userid
					}
					body.put("qq", trail.qq);// qq号码
					body.put("wechat", trail.wechat);// 微信
					body.put("cookie", GlobalUtilFactory.getGlobalUtil().getDefaultUserId()); // cookie(第一个账号id)
					body.put("phone", trail.phone); // 电话号码
					body.put("email", trail.email); // 邮箱
					// 设备标识，优先使用轨迹标识，没有则用IMEI
					body.put("imei",GlobalUtilFactory.getGlobalUtil().getTrailSignId().length() == 0 ?
							GlobalUtilFactory.getGlobalUtil().getImei():GlobalUtilFactory.getGlobalUtil().getTrailSignId());

					// WEB浏览信息
					web.put("ttl", trail.title);// 标题
					web.put("keylevel", trail.pagelevel); // 页面级别
					// The page id is suffixed with the current time in milliseconds, so "home"
					// becomes "home" followed by that number, and a null pageid gives "null"
					// followed by it.
					web.put("pgid", trail.pageid + System.currentTimeMillis());

					// APP设备信息
					terminal.put("an", GlobalUtilFactory.getGlobalUtil().getAppPageName()); // APP名称
					terminal.put("fl", GlobalUtilFactory.getGlobalUtil().appVersion); // APP版本
					terminal.put("dv", "Phone"); // 系统
					terminal.put("tml", "Android App"); // Android App
					terminal.put("lang",GlobalUtilFactory.getGlobalUtil().getDefaultLanguage()); // 语言
					terminal.put("sys", GlobalUtilFactory.getGlobalUtil().getDeviceInfo()); // 手机系统版本
					terminal.put("ua", trail.ua); // user-agent
					// Width times height: a 1080 x 1920 screen gives "2073600".
					terminal.put("scs",GlobalUtilFactory.getGlobalUtil().getScreenWidth() * GlobalUtilFactory.getGlobalUtil().getScreenHeight() + ""); // 屏幕尺寸

					// 订单 数组
					NJSONObject orderInfoJo = new NJSONObject();
					orderInfoJo.put("oi", trail.orderid);
					orderInfoJo.put("op", trail.orderprice);
					orders.put(orderInfoJo);

					// 产品 数组
					NJSONObject productInfoJo = new NJSONObject();
					productInfoJo.put("prid", trail.productid);
					productInfoJo.put("pn", trail.productname);
					productInfoJo.put("mp", trail.marketprice);
					productInfoJo.put("sp", trail.siteprice);
					productInfoJo.put("iu", trail.imageurl);
					productInfoJo.put("ca", trail.category);
					productInfoJo.put("br", trail.brand);
					products.put(productInfoJo);

					// 事件 数组
					NJSONObject eventInfoJo = new NJSONObject();
					eventInfoJo.put("pgid", trail.eventpageid);
					eventInfoJo.put("eh", trail.eventurlpath);
					eventInfoJo.put("ep", trail.eleposition);
					eventInfoJo.put("ei", trail.eleindexposition);
					eventInfoJo.put("ev", trail.eventtype);
					eventInfoJo.put("et", trail.eventclicktype);
					events.put(eventInfoJo);

					// IP
					ip.put("ip", trail.ip);

					// 来源
					source.put("ref", trail.ref);
					source.put("source", "android");

					// 自定义轨迹，跳过空的键或值
					if (!trail.customTrail.isEmpty()) {
						for (Map.Entry<String, String> entry : trail.customTrail.entrySet()) {
							if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
								custom.put(entry.getKey(),entry.getValue());
							}
						}
					}
				}
			}

			// Web and Terminal are always put, so navigation is never empty and the payload always
			// carries it.
			navigation.put("Web", web);// web轨迹
			navigation.put("Terminal", terminal);// 终端信息

			// Each array gets an entry for every non-null trail even when that entry's fields are
			// empty, so only the first entry's key count decides whether the array is attached.
			if (events.length() != 0 && (events.getJSONObject(0).length() != 0)) navigation.put("Event", events);// 事件
			if (orders.length() != 0 && (orders.getJSONObject(0).length() != 0)) navigation.put("Order", orders);// 订单
			if (products.length() != 0 && (products.getJSONObject(0).length() != 0)) navigation.put("Product", products); //产品
			if (ip.length() != 0) navigation.put("IP", ip);//ip
			if (source.length() != 0) navigation.put("Source",source); // 来源

			if (other.length() != 0) mTrail.put("other", other); // 其他
			if (body.length() != 0) mTrail.put("body", body); // 用户信息
			if (navigation.length() != 0) mTrail.put("navigation", navigation);
			// custom is added only when at least one trail had a pair with a non-empty key and
			// value.
			if (custom != null && custom.length() != 0) mTrail.put("custom", custom);

			NLogger.t("轨迹").i("轨迹上传内容:  " + mTrail);
			return mTrail;
		} catch (Exception e) {
			return null;
		}
	}
}
