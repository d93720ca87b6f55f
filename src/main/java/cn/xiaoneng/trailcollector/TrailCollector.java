package cn.xiaoneng.trailcollector;

import java.util.HashMap;
import java.util.Map;

/**
 * 小能轨迹实体建模
 *
 */
public class TrailCollector {
    /**
     * Plain data holder for one trail record; any field may be null, and createJson copies each
     * one into its JSON section.
     */
    public String oname;// 企业名称
    public String landing;// 落地页
    public String nt; // 小能号
    public String login; // 登录用户ID
    public String qq;//qq号
    public String wechat;// 微信
    public String phone;// 电话号码
    public String email; // 邮箱
    public String appPushtype; // 推送类型
    public String devicetoken; // 推送 token
    public String ua;//浏览器ua
    public String ip;// ip地址
    public String ref;//来源
    public String pagelevel;//页面级别（浏览页的层级）
    public String title; //页面标题
    public String pageid;//页面id
    public String productid; //产品id
    public String productname; //产品名称
    public String marketprice; //市场价
    public String siteprice; //卖价
    public String imageurl; // 缩略图
    public String category; // 产品种类
    public String brand; // 品牌
    public String orderid; //订单id
    public String orderprice; // 订单价格
    public String eventpageid; //访客行为轨迹，事件绑定页面id
    public String eventurlpath; //事件所在页面url 访客行为轨迹
    public String eleposition; //事件所在元素位置（class名称） 访客行为轨迹
    public String eleindexposition;//事件所在元素位置（事件的索引） 访客行为轨迹
    public String eventtype;//事件类型 访客行为轨迹
    public String eventclicktype;//事件点击类型 访客行为轨迹

    /**
     * Extra key/value pairs; entries with an empty key or value are skipped at upload time.
     */
    public Map<String, String> customTrail = new HashMap<>();
}
