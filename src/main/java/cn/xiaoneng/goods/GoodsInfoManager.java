/*
 * Fetches a product's detail text from the trail server for the current site. getGoodsInfo needs
 * both the SDK token and a goods id. It builds the address from the trail base, NResURL.trail, the
 * site id and the goods id, and sends the token as the action parameter in a GET. It returns the
 * response value under "10", or an empty string when the token, the id or that value is missing.
 */
package cn.xiaoneng.goods;

import android.text.TextUtils;

import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.http.NResURL;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

public class GoodsInfoManager {

	/**
	 * 单利的获取商品详情
	 */
	private static GoodsInfoManager manager = null;

	/**
	 * 私有化
	 */
	private GoodsInfoManager() {
	}

	/**
	 * 获取管理类的实例
	 */
	public static GoodsInfoManager getInstance() {
		if (manager == null) {
			manager = new GoodsInfoManager();
		}
		return manager;
	}
	
	/**
	 * 获取商品详情
	 */
	public String getGoodsInfo(String goodsID) {
		
		String message ;
		
		String token = SDKCoreManager.getInstance().getToken();
		
		if (TextUtils.isEmpty(token)||TextUtils.isEmpty(goodsID)) {
			return "";
		}
		
		String trail_server = NServersManager.getInstance().getServer("商品详情").get("trail_server");
		// For goodsID 123 this address ends in /enterprises/<siteId>/navigations/Product/123.
		String request_url = trail_server + NResURL.trail + GlobalUtilFactory.siteId + "/navigations/Product/" +goodsID;
		
		Map<String,String> map = new HashMap<String, String>();
		map.put("action", token);
		
		Map<String, String> doGet = NHttpUitls.getInstance().doGet(request_url,map);
		
		NLogger.t("商品详情").i("获取商品详情url: %s ；结果：%s", request_url,doGet.toString());
		
		if (doGet.containsKey("10")) {
			message = doGet.get("10");
		}else {
			message = "";
		}
		
		return message;
	}
	
	
}
