package cn.xiaoneng.manager.bean;

/**
 * Description： 进入会话界面相关配置实体
 */
public class ChatParamsBody {
    // 商品编号,可不填，不填传空字符串""，或不调用此方法
    public String goodsId = "";
    // 访客当前浏览页面,可不填，不填传空字符串""，或不调用此方法
    public String startpageUrl = "";
    // 访客当前浏览页面标题,可不填，不填传空字符串""，或不调用此方法
    public String startpageTitle = "";
    // 请求会话组,可不填，不填传空字符串""，或不调用此方法
    public String settingId = "";
}
