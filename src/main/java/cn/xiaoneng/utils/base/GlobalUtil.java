/*
 * Holds per-site SDK state and helper methods: server settings copied in by GlobalUtilFactory,
 * session fields such as the current agent, conversation id and video task id, and cache and
 * download folder paths under external storage. It also provides device, app, time, id and network
 * helpers. Most helpers read the application Context from GlobalUtilFactory.appContext, so that
 * static must be set before they run: getScreenWidth and getScreenHeight return 0 without it,
 * getAppPageName and getDefaultLanguage throw, and getImei and checkNetState fall into their catch
 * blocks. getMachineId stores a generated id through SDKCoreManager's config, and getImei and
 * getDefaultUserId reuse it. Fields are read and written directly; only toUser,
 * isAvailableInviteEvaluate and videoTaskId are volatile.
 */
package cn.xiaoneng.utils.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.xiaoneng.dbcenter.configdb.ConfigDBKeyName;
import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * 事页公共方法
 *
 */
public class GlobalUtil implements Serializable {

    /**
     * 是否显示客服名称
     */
    public boolean isShowKFName = true;

    /**
     * 服务器地址
     */
    public String serverHeader = "";

    /**
     * 客户端类型
     */
    public int clientType = 2;

    /**
     * 客户编号(appkey)enterprice user id
     */
    public String customerId = "";

    /**
     * 模版ID
     */
    public String templateId = "";

    /**
     * 分流接口参数
     * 0  表示传默认值
     * 1  表示返回分流对象列表，为空时跳转离线表单
     * 2  忽略分流规则，总是跳转留言界面
     * 3  登录（商家上线走路由，访客下线执行分流）
     */
    public int hasBeenListType = 0;

    /**
     * 是否被禁言，0未禁言，1已禁言
     */
    public int forbidden = 0;

    /**
     * sdk资源文件夹
     */
    private String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * sdk图片缓存文件夹
     */
    public String picdir = path + "/xnstorage/picture/source/";
    /**
     * sdk图片缩略图缓存文件夹
     */
    public String picthumbdir = path + "/xnstorage/picture/thumb/";
    /**
     * sdk音频缓存文件夹
     */
    public String audiodir = path + "/xnstorage/audio/";

    /**
     * sdk视频缓存文件夹
     */
    public String videodir = path + "/xnstorage/video/";

    /**
     * sdk文件缓存文件夹
     */
    public String filedir = path + "/xnstorage/file/";

    /**
     * sdk图片下载文件夹
     */
    public String picdir_download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/xnstorage/source/";

    /**
     * sdk图片缩略图下载文件夹
     */
    public String picthumbdir_download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/xnstorage/thumb/";

    /**
     * sdk音频下载文件夹
     */
    public String audiodir_download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/xnstorage/";

    /**
     * sdk视频下载文件夹
     */
    public String videodir_download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/xnstorage/";

    /**
     * 请求的客服头像
     */
    public Bitmap waiterIcon = null;

    /**
     * 留言提示内容
     */
    public String leaveMsgNotice = null;

    /**
     * 用户头像id
     */
    public int vistorIcon = 0;
    /**
     * 用户头像Bitmap
     */
    public Bitmap vistorPortrait;

    /**
     * 服务器校对时间 客户端时间=服务器时间+偏移值
     */
    public long serverTime_correct = 0;

    /**
     * 用户等级
     */
    public int ulevel;

    /**
     * 未读消息数量
     */
    public int unreadNum = 1;

    /**
     * Holds the millisecond timestamp, as a decimal string, at which the current trail id was
     * made; only getTrail_sid writes it, so it is always empty or numeric.
     */
    private String trail_sid = "";

    /**
     * 获取用户足迹id标识 4个小时内公用一个sid,一般是从进入SDK开始到退出SDK
     *
     * @return
     */
    public String getTrail_sid() {
        // On the first call the current time becomes the id.
        if (TextUtils.isEmpty(trail_sid)) {
            trail_sid = String.valueOf(System.currentTimeMillis());
            return trail_sid;
        }
        // parseLong succeeds here because the only value ever stored is String.valueOf of a long.
        long sidTime = Long.parseLong(trail_sid);
        long now = System.currentTimeMillis();
        // 4*60*60*1000 = 14,400,000 ms. An id made at time T is kept through T+14,400,000; a later
        // call replaces it with the current time, so the next window starts from that call and not
        // from T plus four hours.
        if (now - sidTime > 4 * 60 * 60 * 1000) {
            trail_sid = String.valueOf(now);
        }
        return trail_sid;
    }

    /**
     * 获取移动设备的信息
     *
     * @return
     */
    public String getDeviceInfo() {
        try {
            String model = null;//设备型号
            // Builds Android_<release>_<model>; for example, release 9 and model X give
            // Android_9_X.
            if (android.os.Build.VERSION.RELEASE != null) {
                model = "Android" + "_" + android.os.Build.VERSION.RELEASE;
            }
            if (android.os.Build.MODEL != null) {
                model += "_" + android.os.Build.MODEL;
            }
            // A null result is replaced by the fallback text, and any exception returns the same
            // text.
            if (model == null || model.length() < 2) {
                model = "Android unkonwn device";
            }
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return "Android unkonwn device";
        }

    }

    /**
     * 创建多层文件夹
     */
    public void createFileDirs(String... dirs) {
        // Each path is created together with any missing parent folders; paths that already exist
        // are skipped.
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * 获取屏幕宽度
     *
     * @return
     */
    public int getScreenWidth() {
        // Without an application Context the width is reported as 0, so callers should read 0 as
        // unknown.
        if (GlobalUtilFactory.appContext != null) {
            DisplayMetrics dM = GlobalUtilFactory.appContext.getResources().getDisplayMetrics();
            return dM.widthPixels;
        }
        return 0;
    }

    /**
     * 获取屏幕高度
     *
     * @return
     */
    public int getScreenHeight() {
        // Same rule as getScreenWidth: 0 when appContext is not set.
        if (GlobalUtilFactory.appContext != null) {
            DisplayMetrics dM = GlobalUtilFactory.appContext.getResources().getDisplayMetrics();
            return dM.heightPixels;
        }
        return 0;
    }

    /**
     * 判断用户id是否合法
     *
     * @param userid
     * @return
     */
    public boolean checkUserid(String userid) {
        // The * quantifier accepts the empty string. The allowed characters are letters, digits,
        // underscore, @, dot and hyphen, and a null userid throws NullPointerException from
        // matches.
        String regEx = "[a-zA-Z0-9_@.-]*";
        return userid.matches(regEx);
    }

    /**
     * 判断appid是否合法
     *
     * @param appid
     * @return
     */
    public boolean checkAppid(String appid) {
        // Three checks run in order: the value is non-empty, it contains an underscore, and it has
        // only letters, digits and underscores. For example, "abc_1" passes, "abc1" fails the
        // second check and "ab-c_1" fails the third.
        if (TextUtils.isEmpty(appid)) {
            return false;
        }
        if (!appid.contains("_")) {
            return false;
        }
        String regEx = "[a-zA-Z0-9_]*";
        return appid.matches(regEx);
    }

    /**
     * 获取本地时间毫秒数
     *
     * @return
     */
    public long getTime_millis() {
        return System.currentTimeMillis();

    }

    /**
     * 获取本地时间(格式：08-09 12:12)
     *
     * @param millis 时间毫秒数1442808433302
     * @return
     */
    public String getTime(long millis) {
        // Formats month-day hour:minute in the default time zone with no year, using a new
        // SimpleDateFormat on each call.
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(millis));
    }

    /**
     * 获取设备id
     *
     * @return
     */
    public String getMachineId() {
        // A stored id is returned first, so once saved the value stays the same across runs.
        String machineid = SDKCoreManager.getInstance().getConfig("machineid", "", ConfigDBKeyName.NMachineid);
        NLogger.t("机器码").i("本地机器码" + machineid);
        if (!TextUtils.isEmpty(machineid)) {
            return machineid;
        }
        // Each (random+1) term lies in [1,2), so the sum is at least 1,000,001,001,100 and below
        // 2,000,002,002,200; after the cast to long it is always a 13-digit decimal string.
        machineid = (long) (((Math.random() + 1) * 1000 * 1000 * 1000 * 1000) + ((Math.random() + 1) * 1000 * 1000) + ((Math.random() + 1) * 1000) + ((Math.random() + 1) * 100)) + "";
        // The id is saved at once, so later calls, including the fallbacks in getImei and
        // getDefaultUserId, get this same id.
        SDKCoreManager.getInstance().saveConfig("machineid", machineid, ConfigDBKeyName.NMachineid);
        return machineid;
    }

    /**
     * 获取视频TaskId：会话Id-随机数-用户类型（0:访客 1:客服）
     *
     * @param userType 0:访客 1:客服
     * @return
     */
    public String getVideoTaskId(int userType) {
        Random random = new Random();
        // nextInt(89999) gives 0..89998, so randomNum runs from 100000 to 189998 and always has
        // six digits.
        String randomNum = (random.nextInt(89999) + 100000) + "";
        // The parts are joined with no separators; for example, converId "c1", random 123456 and
        // user type 0 give "c11234560".
        return converId + randomNum + userType;
    }

    /**
     * 获取包名
     *
     * @return
     */
    public String getAppPageName() {
        // Throws NullPointerException if appContext has not been set.
        return GlobalUtilFactory.appContext.getPackageName();
    }

    /**
     * 获取应用名称
     *
     * @return
     */
    public String getAppName() {
        try {
            Context context = GlobalUtilFactory.appContext;
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // labelRes is the string resource of the app label; if it cannot be resolved,
            // getString throws and the catch leads to the null return.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 获取默认的语言
     *
     * @return 如中文，则为“简体中文”
     */
    public String getDefaultLanguage() {
        return GlobalUtilFactory.appContext.getResources().getConfiguration().locale.getDisplayLanguage();
    }


    /*********
     * SDK版本号
     */
    public String appVersion = "3.0";

    /**
     * 获取imei码
     *
     * @return
     */
    public String getImei() {
        String IMEI = "";
        try {
            // Any exception, such as a SecurityException when the phone permission is missing,
            // falls back to the stored machine id; whatever getDeviceId returns, null included, is
            // returned unchanged.
            TelephonyManager telephonyManager = (TelephonyManager) GlobalUtilFactory.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = telephonyManager.getDeviceId();
        } catch (Exception e) {
            IMEI = getMachineId();
        }
        return IMEI;
    }

    /**
     * 获取用户id
     *
     * @param userid
     * @return
     */
    public String getUserId(String userid) {
        // Null or empty input is returned unchanged. Otherwise, disallowed characters cause a
        // toast and an "" return, and a valid id over 60 characters keeps only its first 60, so a
        // 70-character id loses its last 10.
        if (!TextUtils.isEmpty(userid)) {//用户有传uid
            if (!checkUserid(userid)) {
                showToast("uid 非法");
                return "";
            }
            if (userid.length() > 60) {
                userid = userid.substring(0, 60);
            }
        }

        return userid;
    }

    /**
     * 获取用户名称（最多32个字符）
     */
    public String getUserName(String username) {
        // A null username throws at length(); names over 32 characters are cut to their first 32.
        if (username.length() > 32) {
            username = username.substring(0, 32);
        }
        return username;
    }

    /**
     * 获取默认UserId
     *
     * @return
     */
    public String getDefaultUserId() {
        // Reuses the stored machine id, so the default user stays the same for as long as that id
        // stays stored.
        return getMachineId();
    }

    /**
     * 回收
     *
     * @param v
     */
    public void recyleImageView(View v) {
        if (v == null) {
            return;
        }

        // Only an ImageView showing a BitmapDrawable is handled; other views and drawables are
        // left alone.
        if (v instanceof ImageView) {
            Drawable drawable = ((ImageView) v).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                Bitmap bmp = bmpDrawable.getBitmap();
                // Already-recycled bitmaps are skipped. Otherwise the view is cleared first, so it
                // never draws a recycled bitmap (which throws), and then the bitmap is freed.
                if (bmp != null && !bmp.isRecycled()) {
                    ((ImageView) v).setImageBitmap(null);
                    bmp.recycle();
                    bmp = null;
                }
            }

        }
    }

    /**
     * 网络状态
     */
    public int netStatus = -1;

    /**
     * 检查网络
     *
     * @return
     */
    public boolean checkNetState() {
        boolean netstate = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) GlobalUtilFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            // Counts as connected only when there is an active network that reports isConnected.
            // netStatus mirrors the result as 1 or 0, so -1 means this method has never run.
            if (info != null && info.isConnected()) {
                netstate = true;
                netStatus = 1;
            } else {
                netStatus = 0;
                netstate = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception, for example a null appContext, is treated as offline.
            netStatus = 0;
        }
        return netstate;
    }

    /**
     * 展示toast
     */
    private void showToast(final String str) {
        // Toasts must be shown on a Looper thread. On the main thread the toast shows at once; on
        // any other thread it is posted to a Handler on the main looper.
        Looper mainLooper = Looper.myLooper();
        if (mainLooper == Looper.getMainLooper()) {
            Toast.makeText(GlobalUtilFactory.appContext, str, Toast.LENGTH_SHORT).show();
        } else {
            Handler mAppHandler = new Handler(Looper.getMainLooper());
            mAppHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A failure inside the posted task is printed, not thrown on the main thread.
                    try {
                        Toast.makeText(GlobalUtilFactory.appContext, str, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * sdk初始化是否成功
     */
    public int initSuccess = 0;

    /**
     * 当前与之通话的客服
     */
    public volatile String toUser = "";

    /**
     * 会话id
     */
    public String converId = "";

    /**
     * 用户号码
     */
    public String phone = "";

    /**
     * 回话模式，单聊，群聊，以及自动接待
     */
    public int startConverModel = 0;

    public boolean isDebug = true; // 测试库

    public boolean isNIMOK = false; // 时候允许初始化IM完成

    public String startPageUrl = ""; // 接入页面
    public String startPageTitle = ""; // 接入页面标题

    public volatile boolean isAvailableInviteEvaluate = true; // 是否可邀请评价，一次会话中客服和访客仅可以邀请一次

    /**
     * 视频会话taskId：客服端用于判断是否是本次会话（客服接收到视频消息时判断，不对则拒绝，并取得基本信息发起视频）
     */
    public volatile String videoTaskId = null;

    public boolean isLoadHistory = false;

    /**
     * 好友资料
     */
    public Map<String, String> hyperdata;

    /**
     * Changed only through setTrailSignId; getTrailSignId returns "" until then.
     */
    private String trailSignId = "";

    /**
     * 获取用户足迹签名id
     *
     * @return
     */
    public String getTrailSignId() {
        return trailSignId;
    }

    /**
     * 设置用户足迹签名id
     */
    public void setTrailSignId(String id) {
        this.trailSignId = id;
    }

    /**
     * 是否有未接入对话回话列表
     */
    public boolean initListFinish = false;

    /**
     * Holds the values 0 to 3 described on getHistoryDataMode; setHistoryDataMode stores any int
     * without checking its range.
     */
    private int historyDataMode;

    public void setHistoryDataMode(int mode) {
        this.historyDataMode = mode;
    }

    /**
     * 0: 默认有网连服务器没获取到历史消息,拿本地的
     * <p>
     * 1: 从本地拿到历史消息
     * <p>
     * 2: 从服务器拿到历史消息
     * <p>
     * 3: 加载更多
     */
    public int getHistoryDataMode() {
        return historyDataMode;
    }

}
