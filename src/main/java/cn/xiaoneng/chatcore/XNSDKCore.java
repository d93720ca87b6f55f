/*
 * Singleton core of an Android customer-chat SDK. init validates site parameters in GlobalParam,
 * checks for hot patches through PatchManager and obtains server addresses, either from a stored
 * map or from a request that a handler retries. It then sends an app trail and starts the IM
 * connection. Chat sessions live in a map keyed by settingid; startChatBySettingid creates or
 * reuses one, makes it currentChatSession and fetches its settings, and the send*Message methods
 * build messages with monotonic ids and times for that session. Media messages go to the session
 * before postFile uploads their file and reports the remote URLs to the session's MessageRouter
 * through onPostFileACK. Network replies arrive as Handler messages where what 10 is handled as a
 * reply and 20 as a failure, and several handlers read fields set by the request method, so a
 * newer request of the same kind replaces the context of an older one.
 */
package cn.xiaoneng.chatcore;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatsession.ChatSession;
import cn.xiaoneng.chatsession.MessageRouter;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.FileMessageBody;
import cn.xiaoneng.coreapi.LeaveMessageBody;
import cn.xiaoneng.coreapi.LeaveMsgSettingBody;
import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.PredictMessageBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.TrailActionBody;
import cn.xiaoneng.coreapi.VideoMessageBody;
import cn.xiaoneng.coreapi.VoiceMessageBody;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.im.XNIMService;
import cn.xiaoneng.utils.MD5Util;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.NtThreadPools;
import cn.xiaoneng.utils.TransferActionData;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNHttpClient;
import cn.xiaoneng.utils.XNHttpPostParam;
import cn.xiaoneng.utils.XNHttpUitls;
import cn.xiaoneng.utils.XNRunnable;
import cn.xiaoneng.utils.XNSPHelper;
import cn.xiaoneng.xpush.XPush;

import com.alipay.euler.andfix.patch.PatchManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XNSDKCore implements IXNSDKCore {

	// 消息时间id
	private AtomicLong _lastmessageid = new AtomicLong(0);
	/**
	 * Last message time issued, before server correction; getNowMessageTime keeps it strictly
	 * increasing in the same way as _lastmessageid.
	 */
	private AtomicLong _lastmessagetime = new AtomicLong(0); 
	/**
	 * Set by startChatBySettingid before its settingid check, and sent as the htmlsid statistics
	 * parameter by sendStatisticalData.
	 */
	public static long startChatWindowTime = 0;

	// 获取下一个MessageID
	private String getNextMessageID() {
		// The id is the current millisecond, or the last id plus one when the clock has not moved
		// past it. Three calls within millisecond 5000 yield 5000, 5001 and 5002, so ids do not
		// repeat within this instance.
		long lastmessageid = System.currentTimeMillis();
		if (lastmessageid > _lastmessageid.get()) {
			_lastmessageid.set(lastmessageid);
		} else {
			_lastmessageid.incrementAndGet();
		}
		String messageidpostfix = null;
		// The suffix depends on _model: 0 appends "as" and 1 appends "ac"; any other model leaves
		// the result null.
		if (GlobalParam.getInstance()._model == 0) { 
			messageidpostfix = _lastmessageid.toString() + "as";
		} else if (GlobalParam.getInstance()._model == 1) { 
			messageidpostfix = _lastmessageid.toString() + "ac";
		}
		return messageidpostfix;
	}

	/**
	 * Same monotonic rule as getNextMessageID, then GlobalParam's _servertimecorrect is added to
	 * the returned value only. With base 7000 and correction 250 it returns 7250 but keeps 7000,
	 * so the next comparison is still against local clock values.
	 */
	private long getNowMessageTime() {
		long lastmessagetime = System.currentTimeMillis();
		if (lastmessagetime > _lastmessagetime.get()) {
			_lastmessagetime.set(lastmessagetime);
		} else {
			_lastmessagetime.incrementAndGet();
		}
		return _lastmessagetime.get() + GlobalParam.getInstance()._servertimecorrect;
	}

	/**
	 * Target of the send methods, sendLeaveMessage, sendStatisticalData and setChatWindowStatus.
	 * startChatBySettingid selects it; the stop methods destroy the session but leave this
	 * reference pointing at it.
	 */
	private ChatSession currentChatSession = null;
	/**
	 * Sessions keyed by settingid. startChatBySettingid and reCreatAllChatSession add entries, the
	 * stop methods remove one, and destroyAllChatSessions clears all.
	 */
	private Map<String, ChatSession> _chatsessions = new HashMap<String, ChatSession>();
	/**
	 * Restored chat info filled by getChatInfoFromDB: a "basicinfo" entry plus one map per stored
	 * settingid, consumed by reCreatAllChatSession.
	 */
	Map<String, Map<String, Object>> allChatInfoMap = new HashMap<String, Map<String, Object>>();

	// 监听回调
	private XNSDKCoreListener _chatlistener = null;
	
	// 操作系统回收SDk资源 重新创建ChatSessionid标识
	private boolean restoryOndestory = false;

	/**
	 * Single instance; the constructor is private, so getInstance is the only way to obtain it.
	 */
	private static XNSDKCore xnsdkCore = null;
	private String apiserver = null;
	PatchManager patchManager;
	private String siteid = null;
	/**
	 * Patch creation time reported by the server, held until the download is confirmed and then
	 * written to preferences; -1 means nothing is pending.
	 */
	private long patchTimeForSave = -1;
	
	/**
	 * Remembered by getFlashServer so that handler callbacks (initActions and delayed retries)
	 * reuse the trail type of the original init call.
	 */
	public int trailactype = 1;  // 某些轨迹不能在获取到服务器地址后立即发送，因此进行保存
	/**
	 * Time of the last init call accepted by checkIsHasInitSDK; the initial 0 lets the first call
	 * through.
	 */
	private long initSDKTime = 0; // 上次调用initsdk方法的时间
	/**
	 * Trail endpoint kept across startAction calls. It is refreshed only when a server entry is
	 * found, may have its mode suffix stripped, or may hold the marker "nosend".
	 */
	private String trailserver = null;
	
	private XNSDKCore() {
	}
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static XNSDKCore getInstance() {
		if (xnsdkCore == null) {
			xnsdkCore = new XNSDKCore();
		}
		return xnsdkCore;
	}

	/**
	 *  初始化
	 * @param appContext 
	 * @param siteid  站点编号
	 * @param appkey  站点密钥
	 * @param model  模式
	 * @param serverType
	 * @param trailtype  轨迹类型
	 * @return
	 */
	public int init(Context appContext, String siteid, String appkey, int model, int serverType, int trailtype) {

		// Returns 0 on success, and also when a repeated call lands within one second of the
		// previous accepted call or when model is 1. Returns the non-zero code of initParams or
		// loginParams on bad parameters, and 203 if anything throws.
		try {
			if (checkIsHasInitSDK()) {
				return 0;
			}
			
			NtLog.i_ui("调用initSDk方法  " + "传入参数  siteid: " + siteid + " sdkkey: " + appkey + " serverType: " + serverType);
			
			// Cleared first so that methods checking _initSDK refuse work while parameters are
			// being replaced; each early failure below leaves it false.
			GlobalParam.getInstance()._initSDK = false;

			// 参数检查与赋值
			GlobalParam.getInstance()._appContext = appContext;
			// Kept on the instance because the patch, server and settings handlers build
			// preference keys and URLs from it.
			this.siteid = siteid;
			int returnCode = GlobalParam.getInstance().initParams(siteid, appkey, model, serverType);
			if (returnCode != 0) {
				GlobalParam.getInstance()._initSDK = false;
				return returnCode;
			}
			
			// 初始化模型  不需要做如下的初始化
			if (model == 1) {
				// Model 1 ends initialisation here, with no patch check, default login, server
				// lookup, trail or IM connection.
				GlobalParam.getInstance()._initSDK = true;
				return 0;
			}
			
			// Runs before the server lookup. The patch check itself is asynchronous and does not
			// delay init.
			initPatchfix(appContext, siteid);

			// 登录辅助
			returnCode = GlobalParam.getInstance().loginParams(null, null, 0, null);
			// loginParams has just been called with no user and no listener to set the default
			// login state; a non-zero code aborts init.
			if (returnCode != 0) {
				GlobalParam.getInstance()._initSDK = false;
				return returnCode;
			}
			// Sent as the "log" field of every trail posted by startAction.
			GlobalParam.getInstance()._log = "1";

			// 获取本地保存的服务器地址
			GlobalParam.getInstance()._initServers = GlobalParam.getInstance().getServersFromMap(siteid);
			
			// Set before the server fetch and initActions, because startAction (called from
			// initActions) returns 702 while this flag is false.
			GlobalParam.getInstance()._initSDK = true;
			
			// Without stored servers, getFlashServer requests them and the handler calls
			// initActions when the reply arrives. With stored servers, the trail and IM connection
			// start immediately.
			if(GlobalParam.getInstance()._initServers == null){
				// 此方法  应该是  主线程  
				getFlashServer(trailtype);
			}else{
				initActions(trailtype);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 203;
		}
		return 0;
	}

	/**
	 * Receives the server-address result: what 10 carries the address text and what 20 a failure.
	 * Failures are retried with growing delays; after the retries the handler falls back to the
	 * address last stored in preferences.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				final String urlStr = msg.obj.toString();
				NtLog.i_ui("初始化获取地址，urlStr="+urlStr);
				// An empty reply is dropped with no retry and no fallback, so _initServers stays
				// as it was.
				if (urlStr == null || urlStr.trim().length() == 0) {
					return;
				}
				// 保存在内存中，以及数据库中
				GlobalParam.getInstance()._initServers = GlobalParam.getInstance().saveServers(siteid, urlStr);
				initActions(trailactype);
				// Reset so that a later run of failures starts again at a 5 s delay.
				getServerNum = 1;
				break;
			case 20:
				// The delay is 5 s times the counter. Failures with counter 1, 2 and 3 schedule
				// retries after 5, 10 and 15 s and raise the counter to 4, so the fourth failure
				// takes the fallback branch.
				if (getServerNum <= 3) {
					handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								getFlashServer(trailactype);
								NtLog.e_ui("调用initSDk方法, 请求地址失败，需要请求三次！请求时间间隔为5,10,15s");
							}
						}, 5 * getServerNum * 1000);
					getServerNum++;
				}else{
					// The fallback reads "flashserverurl"+siteid from the "getflashserver"
					// preferences. When that value exists it becomes _initServers, but initActions
					// is not called from this branch.
					XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "getflashserver");
					String lastflashserverurl = sp.getValue("flashserverurl" + siteid);
					if (lastflashserverurl != null) {
						GlobalParam.getInstance()._initServers = GlobalParam.getInstance().saveServers(siteid, lastflashserverurl);
						NtLog.e_ui("调用initSDk方法，请求地址失败，请求次数大于3次且本地存在，则使用本地server地址");
					}	
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Retry counter for the handler above; it starts at 1 and is reset after a successful reply.
	 */
	private int getServerNum = 1; // 连接3次失败后，使用本地缓存数据

	/**
	 * 获取服务器地址
	 */
	public void getFlashServer(int trailtype) {
		// Stores trailtype for the handler, then issues the request only when updateNetType
		// returns non-zero. Exceptions are swallowed, and the log line runs either way.
		try {
			trailactype = trailtype;
			if (GlobalParam.getInstance().updateNetType() != 0) { 
				String flashServerUrl =  GlobalParam.getInstance().getFlashServerURL(siteid); // 获取不带a参数的地址
				XNHttpUitls.getInstance().doGet(flashServerUrl, handler); // 发送getFlashServer请求
			}
		} catch (Exception e) {
		}
		NtLog.i_ui("调用initSDk方法   调用成功");
	}

	
	/**
	 * Debounce that returns true when fewer than 1000 ms have passed since the last accepted call;
	 * only accepted calls move the timestamp. For calls at T, T+600 and T+1200, the first is
	 * accepted, the second rejected, and the third accepted because 1200 >= 1000.
	 */
	private boolean checkIsHasInitSDK() {
        long thisInitSDKTime = System.currentTimeMillis();
        if (thisInitSDKTime - initSDKTime < 1000) {
                return true;
        } else {
                initSDKTime = thisInitSDKTime;
                return false;
        }
	}	
	/**
	 * Skipped once a patch has been applied in this instance. Otherwise it loads the patches
	 * PatchManager already holds and asks the server whether a newer one exists.
	 */
	private void initPatchfix(Context context, String siteid) {
		try {
			if (isHasPatched) {
				return;
			}
			patchManager = new PatchManager(context);
			patchManager.init("2.5");
			patchManager.loadPatch();
			// Uses the field this.siteid, which init assigned just before, so it equals the
			// argument on that path.
			checkPatch(this.siteid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Local patch file location. checkPatch sets it, and both patch handlers and downloadPatch
	 * read it.
	 */
	String patchFilePath = null;
	private void checkPatch(String siteid) {
		try {
			String urlHead = "http://patch.example";
			// The reply to this URL is parsed in checkPatchHandler as a plain number giving the
			// patch creation time.
			String url = urlHead + "/ntpatch/androidsdk/" + siteid + "/" + "2.5" + "/patchcreatetime.txt";
			// The file is placed under the directory configured as "xn_file_dir".
			patchFilePath = GlobalParam.getInstance().getXNSDKconfigs().get("xn_file_dir") + "/" + "2.5" + "/androidsdk.apatch";
			NtLog.i_logic("补丁更新  url: " + url + ",patchFilePath:" + patchFilePath);
			XNHttpUitls.getInstance().doGet(url, checkPatchHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set after the first addPatch. Every apply path checks it, so at most one patch file is added
	 * per instance.
	 */
	private boolean isHasPatched = false;
	/**
	 * On what 10 the handler compares the server time with the one stored in "xnpatch" preferences
	 * under siteid (default -1). If the server time is newer, it deletes the old file, downloads
	 * the new one and remembers the time; otherwise it applies the existing file. Any other what
	 * applies an existing local file, so a failed check still uses the last download.
	 */
	Handler checkPatchHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				NtLog.i_logic("补丁更新 msg.what=" + msg.what);
				switch (msg.what) {
				case 10:
					if (msg.obj != null) {
						String returnString = msg.obj.toString();
						XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "xnpatch");
						// With stored "-1" and reply "42", 42 > -1, so the file is downloaded
						// again. With stored "42" and reply "42", the local file is applied.
						long localPatchTime = Long.parseLong(sp.getValue(siteid, "-1"));
						// A non-numeric reply throws here and ends in the catch with no patch
						// applied.
						long patchCreatTime = Long.parseLong(returnString.trim());
						if (patchCreatTime > localPatchTime) {
							// 下载新补丁，保存新时间
							File file = new File(patchFilePath); 
							if(file.exists()){
								file.delete();
							}
							downloadPatch(siteid);
							// Held only in memory until downloadPatchHandler confirms the
							// download, so an interrupted download is repeated at the next init.
							patchTimeForSave = Long.valueOf(patchCreatTime);
						}else{
							File file = new File(patchFilePath); 
							if(file.exists()){
								NtLog.i_logic("补丁更新 1");
								if (!isHasPatched) {
									// Earlier patches are removed first so that only this file is
									// active.
									patchManager.removeAllPatch();
									patchManager.addPatch(patchFilePath);
									isHasPatched = true;
								}
							}
						}
					}
					break;
				default:
					File file = new File(patchFilePath); 
					if(file.exists()){
						NtLog.i_logic("补丁更新 2");
						if (!isHasPatched) {
							patchManager.removeAllPatch();
							patchManager.addPatch(patchFilePath);
							isHasPatched = true;
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Downloads the patch into patchFilePath; the handler below decides whether the download
	 * finished.
	 */
	private void downloadPatch(String siteid) {
		try {
			String urlHead = "http://patch.example";
			String url = urlHead + "/ntpatch/androidsdk/" + siteid + "/" + "2.5" + "/androidsdk.apatch";
			XNHttpUitls.getInstance().doGetFile(url, downloadPatchHandler, patchFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A download counts as finished only when the reply contains the "@&&&@" marker; then the
	 * pending time is saved and the file applied. Replies other than what 10 still apply an
	 * existing local file.
	 */
	Handler downloadPatchHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				NtLog.i_logic("补丁更新 msg.what=" + msg.what);
				switch (msg.what) {
				case 10:
					if (msg.obj != null) {
						String returnString = msg.obj.toString();
						if(returnString.lastIndexOf("@&&&@")>=0){
							// -1 means checkPatchHandler did not ask for a new time, so nothing is
							// written.
							if (patchTimeForSave != -1) {
								XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "xnpatch");
								sp.putValue(siteid, String.valueOf(patchTimeForSave));
								
							}
							File file = new File(patchFilePath);
							if(file.exists()){
								NtLog.i_logic("补丁更新 3");
								if (!isHasPatched) {
									patchManager.removeAllPatch();
									patchManager.addPatch(patchFilePath);
									isHasPatched = true;
								}
							}
						}
					}
					break;
				default:
					File file = new File(patchFilePath);
					if(file.exists()){
						NtLog.i_logic("补丁更新 4");
						if (!isHasPatched) {
							patchManager.removeAllPatch();
							patchManager.addPatch(patchFilePath);
							isHasPatched = true;
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 *  反初始化SDK
	 * @return
	 */
	public int destroy() {
		try {
			// Order matters. Sessions are destroyed first (their entries stay in the map), and the
			// close trail is sent while _initSDK is still true, because startAction rejects calls
			// before init. The database is closed next, and only then is the flag cleared. Returns
			// 801 when not initialised or on exception, otherwise 0.
			if (!GlobalParam.getInstance()._initSDK) {
				if (_chatlistener != null) {
					_chatlistener.onError(801);
				}
				return 801;
			}
			
			// 销毁所有的会话
			destroyAllChatSession();

			// 发送退出APP轨迹
			startAction("关闭APP");

			// 关闭数据库连接
			GlobalParam.getInstance().readOrWriteDb.destoryDbConnection();
			
			// 恢复标志位
			GlobalParam.getInstance()._initSDK = false;

		} catch (Exception e) {
			e.printStackTrace();
			return 801;
		}

		return 0;
	}

    /**
     * 添加监听
     */
	public void addListener(XNSDKCoreListener chatListener) {
		// A null listener is ignored, so only removeListener clears it. The listener is also
		// handed to XPush.
		if (chatListener == null) {
			return;
		}
		_chatlistener = chatListener;
		XPush.setMessageListener(_chatlistener);
	}

	public void removeListener(XNSDKCoreListener chatListener) {
		// Clears only when the same object is passed; any other listener leaves the current one in
		// place.
		if (chatListener == _chatlistener) {
			_chatlistener = null;
		}
	}


	/**
	 * 用户登录
	 */
	public int login(String uid, String uname, int userlevel) {
		// Login path of the shared private method; calling it before initialisation reports 404.
		return login(uid, uname, userlevel, true);
	}

	/**
	 * 用户主动退出
	 */
	public int logout() {
		NtLog.i_ui("调用logout方法");
		// Logout reuses login with a null user; before initialisation its error code is 501
		// instead of 404.
		return login(null, null, 0 , false);
	}
	/**
	 * 登录或退出
	 */
	private int login(String uid, String uname, int userlevel, boolean istolongin) { 
		// Rejects the call if the SDK is not initialised, then drops all sessions of the previous
		// user. It then validates and stores the new user, starts the IM connection and sends the
		// login trail, whose code becomes the return value. Failures are reported to onError as
		// well as returned.
		try {
			NtLog.i_ui("调用login方法   " + "传入参数   userid :" + uid + " username: " + uname + " userlevel: " + userlevel);
			if (!GlobalParam.getInstance()._initSDK) {
				int errorCode = 0;
				if (istolongin) {
					errorCode = 404;
				}else{
					errorCode = 501;
				}
				if(_chatlistener != null){
					_chatlistener.onError(errorCode);
				}
				NtLog.e_ui("调用login方法  失败: 未初始化");
				return errorCode;
			}
			
			NtLog.i_ui("调用login方法  清理上一uid会话资源");
			// Runs before parameter validation, so even a rejected login leaves no sessions, no
			// stored session rows and no IM service.
			destroyAllChatSessions();

			// 参数检查
			int returnCode = GlobalParam.getInstance().loginParams(uid, uname, userlevel, _chatlistener);
			// loginParams receives the listener so it can report its own errors; its non-zero code
			// is returned unchanged.
			if (returnCode != 0) {
				NtLog.e_ui("调用login方法  失败: 传入参数错误");
				return returnCode;
			}
			
			// 登录后处理事件
			XNIMService.getInstance().startIMconnection();

			NtLog.i_ui("调用login方法  成功: " +  "发送登录账号轨迹");
			// The title is a fixed prefix plus _suid; startAction's mode-1 check matches any title
			// that contains that prefix.
			returnCode = startAction("登录账号" + GlobalParam.getInstance()._suid); 

			// 重置首次点击机器人标志
			GlobalParam.getInstance().firstClickRobot = true;
			return returnCode;
		} catch (Exception e) {
			e.printStackTrace();
			int errorCode = 0;
			if (istolongin) {
				errorCode = 404;
			}else{
				errorCode = 501;
			}
			if(_chatlistener != null){
				_chatlistener.onError(errorCode);
			}
			return errorCode;
		}
	}
	
	/**
	 * Called once server addresses are known. It stores _manageserver in the SDK preferences,
	 * sends the chat-window trail when trailtype is 0 (the app-start trail otherwise), then starts
	 * the IM connection. Returns the trail code, or 0 if something throws, for example when
	 * _initServers is null.
	 */
	private int initActions(int trailtype){
		try {
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, (String) GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			
			sp.putValue("manageserver", GlobalParam.getInstance()._initServers._manageserver);

			
			NtLog.i_ui("用户轨迹", "_manageserver="+ GlobalParam.getInstance()._initServers._manageserver + ",trailtype="+ trailtype);

			int returnCode = 0;
			if (trailtype == 0) {
				returnCode = startAction("打开聊窗");
			}else{
				returnCode = startAction("开启APP"); 
			}
			XNIMService.getInstance().startIMconnection();
			return returnCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 销毁所有会话
	 */
	public void destroyAllChatSessions() {
		// Full teardown used on login and logout: destroys each session, empties the map, deletes
		// stored session rows and destroys the IM service. Before init, or when no session exists,
		// it returns early, so XNIMService.destory is skipped too.
		try {
			NtLog.i_logic("调用了销毁所有会话方法");
			if (!GlobalParam.getInstance()._initSDK) {
				return;
			}
			if (_chatsessions == null || _chatsessions.size() == 0) {
				return;
			}
			Collection<ChatSession> sessions = _chatsessions.values();
			for (ChatSession session : sessions) {
				session.destory();
			}
			NtLog.i_logic("清除会话", "login or logout destroyAllChatSessions");
			_chatsessions.clear();
			GlobalParam.getInstance().readOrWriteDb.deleteChatSessionInfos();
			XNIMService.getInstance().destory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 销毁所有会话
	 */
	public void destroyAllChatSession() {
		// Lighter variant used by destroy: it calls destory on each session but keeps the map
		// entries, the stored rows and the IM service.
		try {
			NtLog.i_logic("调用了销毁所有会话方法");
			if (!GlobalParam.getInstance()._initSDK) {
				return;
			}
			if (_chatsessions == null || _chatsessions.size() == 0) {
				return;
			}
			Collection<ChatSession> sessions = _chatsessions.values();
			for (ChatSession session : sessions) {
				session.destory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear scan comparing getChatSessionId with the given id; a blank id returns null without
	 * scanning.
	 */
	private ChatSession findChatSessionByChatSessionid(String chatSessionId) {
		try {
			if (_chatsessions == null) {
				return null;
			}
			if (chatSessionId == null || chatSessionId.trim().length() == 0) {
				return null;
			}
			Collection<ChatSession> sessions = _chatsessions.values();
			for (ChatSession session : sessions) {
				if (session == null) {
					continue;
				}
				if (chatSessionId.equals(session.getChatSessionId())) {
					return session;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first session whose findKefuid matches. HashMap iteration order is unspecified,
	 * so with several matches the chosen session may vary. A blank id returns null, which covers
	 * the "" that startChatBySettingid substitutes for null.
	 */
	private ChatSession findChatSessionByKefuid(String kefuid) {
		try {
			if (_chatsessions == null) {
				return null;
			}
			if (kefuid == null || kefuid.trim().length() == 0) {
				return null;
			}
			Collection<ChatSession> sessions = _chatsessions.values();
			for (ChatSession session : sessions) {
				if (session == null) {
					continue;
				}
				if (session.findKefuid(kefuid)) {
					return session;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tries settingid first, then the agent id, then the chat session id; each later key is used
	 * only when the earlier ones found nothing. startChatBySettingid passes null for the last key,
	 * so that step yields null there.
	 */
	private ChatSession findChatSession(String settingid, String kefuid, String chatSessionId) {
		try {
			if (_chatsessions == null) {
				return null;
			}
			ChatSession session = findChatSessionBySettingid(settingid);
			if (session == null) {
				session = findChatSessionByKefuid(kefuid);
				if (session == null) {
					session = findChatSessionByChatSessionid(chatSessionId);
				}
			}
			return session;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public ChatSession findChatSessionBySettingid(String settingid) {
		try {
			if (_chatsessions == null || settingid == null || settingid.trim().length() == 0) {
				return null;
			}
			return _chatsessions.get(settingid);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs only after isNeedToReInit flagged a restore, and only once, because the flag is cleared
	 * first. It removes "basicinfo", empties the map and rebuilds one session per stored settingid
	 * from the saved ids and names. Called at the start of startChatBySettingid and
	 * sendThisMessage.
	 */
	private void reCreatAllChatSession() {
		ChatSession onechatsession = null;
		if (restoryOndestory) {
			NtLog.i_logic("调用重建所有会话方法");
			restoryOndestory = false;
			allChatInfoMap.remove("basicinfo");
			NtLog.i_logic("清除会话", "reCreatAllChatSession restoryOndestory");
			_chatsessions.clear();
			for (Map<String, Object> chatinfomap : allChatInfoMap.values()) {
				String onechatsessionid = (String)chatinfomap.get("chatsessionid");
				String onesettingid = (String)chatinfomap.get("settingid");
				String onesettingname = (String)chatinfomap.get("settingname");
				String onekfuid = (String)chatinfomap.get("kfuid");
				String onekfuname = (String)chatinfomap.get("kfuname");
				// Passes true and the stored chatsessionid where startChatBySettingid passes false
				// and null.
				onechatsession = new ChatSession(this, true, onechatsessionid,
						_chatlistener, onesettingid, onesettingname,
						onekfuid, onekfuname);
				
				if (_chatsessions == null) {
					_chatsessions = new HashMap<String, ChatSession>();
				}
				_chatsessions.put(onesettingid, onechatsession);
			}
			NtLog.i_logic("调用重建所有会话方法  成功");
		}
	}
	
	/**
	 * 开启聊天窗口
	 */
	@Override
	public String startChatBySettingid(final String settingid, final String settingname, String kefuid, String kefuname, ChatParamsBody chatParamsBody) {
		// Returns the session's chatsessionid. Before init it returns "initsdkfailed"; for a blank
		// settingid it calls onError 602 and returns "settingiderror"; if something throws it
		// returns null.
		try {
			if (!GlobalParam.getInstance()._initSDK) {
				return "initsdkfailed";
			}
			// A null agent id or name becomes "" so the value can be stored, and the agent lookup
			// in findChatSession treats it as blank.
			if (kefuid == null) {
				kefuid = "";
			}
			if (kefuname == null) {
				kefuname = "";
			}
			
			NtLog.i_ui("开启聊窗  参数　　settingid: " + settingid + " settingname: " + settingname + " kfid: " + kefuid + " kfname: " + kefuname);
			// Recorded before validation, so even a rejected call changes the htmlsid sent by
			// sendStatisticalData.
			startChatWindowTime = System.currentTimeMillis();
			if (settingid == null || settingid.trim().length() == 0) {
				if (_chatlistener != null) {
					_chatlistener.onError(602);
				}
				
				NtLog.e_ui("开启聊窗    失败  : settingid 为空");
				return "settingiderror";
			}
			
			//在重启之后操作
			reCreatAllChatSession();
			
			//判断是否需要重新创建会话
			ChatSession onechatsession = findChatSession(settingid, kefuid, null);
			// A new session is registered under settingid, and getSettings fetches its
			// configuration. A session that was found is reused as is, without a new settings
			// request.
			if (onechatsession == null) {
				onechatsession = new ChatSession(this, false, null,
						_chatlistener, settingid, settingname, kefuid, kefuname);
				
				if (_chatsessions == null) {
					_chatsessions = new HashMap<String, ChatSession>();
				}
				_chatsessions.put(settingid, onechatsession);
				
				//发送getSettings
				getSettings(settingid);

			} 
			
			// 选中会话
			currentChatSession = onechatsession; 
			
			// 获取当前会话SessionID
			String _chatsessionid = onechatsession.getChatSessionId();

			// Restarts the session's request thread when it is stopped; startChatSession does the
			// same check with another argument.
			if (onechatsession.isStopToRequest()) {
				onechatsession.startToRequest(3);	//让线程直接工作,创建连接
			}
			
			//保存chatsessionid到sp中
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, (String) GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			// Saved so that isNeedToReInit can report which session was current after the process
			// is recreated.
			sp.putValue("currentChatSessionid", _chatsessionid); 
			
			if (GlobalParam.getInstance()._model == 1) {
				GlobalParam.getInstance().initCurrentUsersDB(settingid);
			}
			
			// Stored on a pool thread; getChatInfoFromDB reads the same rows during a restore.
			saveChatInfoToDB(_chatsessionid, settingid, settingname, kefuid, kefuname, chatParamsBody);

			// The chatsessionid goes into getLeaveMsgSettings' settingid slot, so
			// onLeaveMsgSettings reports the chatsessionid as its first argument. The site id is
			// derived from the settingid.
			String siteid = XNCoreUtils.getSiteidFromSettingid(settingid);
			getLeaveMsgSettings(_chatsessionid, siteid);

			NtLog.i_ui("开启聊窗       chatsessionid:" + _chatsessionid);
			return _chatsessionid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void startChatSession(String settingid) {
		// Restarts the request thread of the session stored under settingid if it is stopped. With
		// an unknown settingid the call throws into the catch, so nothing happens.
		try {
			ChatSession onechatsession = findChatSessionBySettingid(settingid);
			NtLog.i_ui("startChatSession，chatsession00=" + onechatsession);
			if (onechatsession.isStopToRequest()) {
				NtLog.i_logic("startChatSession，chatsession01=" + onechatsession);
				onechatsession.startToRequest(9);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 停止聊天窗口
	 */
	public void stopChatBySession() {
		// Closes currentChatSession: marks it closed, deletes its stored row, destroys it and
		// removes it from the map. The reference stays set, which lets setChatWindowStatus later
		// see closeChat on it.
		try {
			if (!GlobalParam.getInstance()._initSDK) {
				return;
			}
			if (currentChatSession == null) {
				return;
			}
			
			// setChatWindowStatus reads closeChat: entering the window (status 1) on a closed
			// session sends the greeting again.
			currentChatSession.closeChat = true;

			// 删除chatsession数据库信息
			GlobalParam.getInstance().readOrWriteDb.deleteChatSessionInfo(currentChatSession.getSettingid());
			currentChatSession.destory();
			NtLog.i_logic("清除会话     settingid: ", currentChatSession.getSettingid());

			// 重置首次点击机器人标志
			GlobalParam.getInstance().firstClickRobot = true;
			
			// Removed last, after the session is destroyed, using the session's own settingid as
			// the key.
			_chatsessions.remove(currentChatSession.getSettingid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopChatBySession(String settingid) {
		// Same close sequence for the session stored under settingid. Unknown ids, and calls
		// before init, do nothing.
		try {
			if (!GlobalParam.getInstance()._initSDK) {
				return;
			}
			ChatSession onechatsession = findChatSessionBySettingid(settingid);
			if (onechatsession == null) {
				return;
			}

			onechatsession.closeChat = true;

			// 删除chatsession数据库信息
			GlobalParam.getInstance().readOrWriteDb.deleteChatSessionInfo(onechatsession.getSettingid());
			onechatsession.destory();
			NtLog.i_logic("清除会话     settingid: ", onechatsession.getSettingid());

			// 重置首次点击机器人标志
			GlobalParam.getInstance().firstClickRobot = true;
			
			_chatsessions.remove(onechatsession.getSettingid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds restored sessions first, then hands the message to the given session. Returns 1
	 * when the message is handed over and 0 for a null session or an exception; the public send
	 * methods ignore this value.
	 */
	private int sendThisMessage(ChatSession chatSession, BaseMessage chatMessage) {
		try {
			reCreatAllChatSession();
			if (chatSession == null) {
				NtLog.e_logic("sendMessage,chatsession = null");
				return 0;
			}
			chatSession.sendMessage(chatMessage);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}
	
	@Override
	public int reSendMessage(BaseMessage chatMessage) {
		// Resends a message on the current session after refilling its base fields. For media
		// messages whose remote URL is still null, the upload is started again. Returns 0 in every
		// path.
		try {
			if (chatMessage == null) {
				return 0;
			}
			
			// 当前会话
			ChatSession chatSession = currentChatSession; 
		
			chatSession.makeupBaseMessage(chatMessage);
			sendThisMessage(chatSession, chatMessage);
			// msgtype 2, 6, 4 and 8 are the picture, voice, file and video classes cast below;
			// messages of any other type are only resent.
			if (chatMessage.msgtype == 2 || chatMessage.msgtype == 6
					|| chatMessage.msgtype == 4 || chatMessage.msgtype == 8) {
				String fileurl = null;
				boolean isVideo = false;
				if (chatMessage.msgtype == 2) {
					fileurl = ((ChatPictureMsg) chatMessage).picturethumb;
				} else if (chatMessage.msgtype == 6) {
					fileurl = ((ChatVoiceMsg) chatMessage).voiceurl;
				} else if (chatMessage.msgtype == 4) {
					fileurl = ((ChatFileMsg) chatMessage).fileurl;
				} else if (chatMessage.msgtype == 8) {
					fileurl = ((ChatVideoMsg) chatMessage).videourl;
					isVideo = true;
				}
				
				// A null remote URL means the earlier upload never completed. With a URL set, only
				// the message is resent.
				if (fileurl == null) {
					postFile(chatSession.getMsgRouter(), chatMessage, isVideo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	@Override
	public int sendTextMessage(TextMessageBody chatmessage) {
		// Builds a text message with a fresh time and id. Predict messages get msgtype 533; others
		// get 1, and only sub-types 101, 102 and 103 are copied. Returns 0 in every path.
		try {
			if (chatmessage == null) {
				return 0;
			}
			
			// 当前会话
			ChatSession chatsession = currentChatSession;

			ChatTextMsg chatMessage = new ChatTextMsg();
			chatMessage.msgtime = getNowMessageTime();
			chatMessage.msgid = getNextMessageID();
			chatMessage.ispredictmsg = chatmessage.ispredict;
			if (chatMessage.ispredictmsg) {
				chatMessage.msgtype = 533;
			}else {
				chatMessage.msgtype = 1;
				if (chatmessage.subMsgType == 101) {
					chatMessage.msgsubtype = 101;
				}else if (chatmessage.subMsgType == 102) {
					chatMessage.msgsubtype = 102;
				}else if (chatmessage.subMsgType == 103) {
					chatMessage.msgsubtype = 103;
				}
			}
			chatMessage.textmsg = chatmessage.textmsg;
			chatMessage.fontsize = chatmessage.fontsize;
			chatMessage.color = chatmessage.color;
			chatMessage.italic = chatmessage.italic;
			chatMessage.bold = chatmessage.bold;
			chatMessage.underline = chatmessage.underline;
			chatMessage.customResId = chatmessage.resId;
			chatMessage.isGreet = chatmessage.isGreet;
			
			// A null current session is tolerated here; sendThisMessage then drops the message.
			if (chatsession != null) {
				chatsession.makeupBaseMessage(chatMessage);
			}
			
			// These fields are set after makeupBaseMessage so they override the uid and uname it
			// filled in. The greeting is marked to be shown once and neither sent nor saved.
			if (chatMessage.isGreet) { // 添加问候语
				chatMessage.uid = GlobalParam.getInstance()._siteid + "_ISME9754_T2D_SYSTEM";
				chatMessage.uname = "";
				chatMessage.isnottosend = true;
				chatMessage.isonlyone = true;
				chatMessage.isnosavetodb = true;
				chatMessage.msgsubtype = 1000;
			}
			
			sendThisMessage(chatsession, chatMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public int sendPictureMessage(PictureMessageBody chatmessage) {
		// Creates the picture message, sends it, then uploads the file; postFile's handler fills
		// in the remote URLs and reports through the router. Without a current session the call
		// throws into the catch and nothing is sent. Returns 0 in every path.
		try {
			if (chatmessage == null) {
				return 0;
			}
			
			// 当前会话
			ChatSession chatsession = currentChatSession;

			String plocalpath = chatmessage.picturelocal;
			ChatPictureMsg chatMessage = new ChatPictureMsg();
			chatMessage.msgtime = getNowMessageTime();
			chatMessage.msgid = getNextMessageID();
			chatMessage.msgtype = 2;
			chatMessage.picturelocal = plocalpath;
			chatMessage.picturethumblocal = chatmessage.picturethumblocal;
			chatMessage.isemotion = chatmessage.isemotion;

			// The name is the text after the last '/' and the type the text after the last '.', so
			// "/sd/a/b.jpg" gives "b.jpg" and "jpg". A path without '.' gives index -1 + 1 = 0, so
			// the type is then the whole path.
			chatMessage.picturename = plocalpath.substring(plocalpath.lastIndexOf("/") + 1);
			chatMessage.picturetype = plocalpath.substring(plocalpath.lastIndexOf(".") + 1);
			
			chatsession.makeupBaseMessage(chatMessage);
			sendThisMessage(chatsession, chatMessage);

			postFile(chatsession.getMsgRouter(), chatMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public int sendVoiceMessage(VoiceMessageBody chatmessage) {
		// Same flow as sendPictureMessage for a voice file, with the recorded length copied.
		try {
			if (chatmessage == null) {
				return 0;
			}
			
			// 当前会话
			ChatSession chatsession = currentChatSession;
			
			String vlocalpath = chatmessage.voicelocal;
			ChatVoiceMsg chatMessage = new ChatVoiceMsg();
			chatMessage.msgtime = getNowMessageTime();
			chatMessage.msgid = getNextMessageID();
			chatMessage.msgtype = 6;
			chatMessage.voicelocal = vlocalpath;
			chatMessage.voicelength =  chatmessage.voicelength;

			chatMessage.voicename = vlocalpath.substring(vlocalpath.lastIndexOf("/") + 1);
			chatMessage.voicetype = vlocalpath.substring(vlocalpath.lastIndexOf(".") + 1);
			
			chatsession.makeupBaseMessage(chatMessage);
			sendThisMessage(chatsession, chatMessage);
			
			postFile(chatsession.getMsgRouter(), chatMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	@Override
	public int sendVideoMessage(VideoMessageBody chatmessage) {
		// Video flow: firstImg becomes the cover picture. postFile uploads the cover first and,
		// after its reply, the video file itself.
		try {
			if (chatmessage == null) {
				return 0;
			}
			
			// 当前会话
			ChatSession chatsession = currentChatSession;

			String vlocalpath = chatmessage.videolocal;

			ChatVideoMsg chatMessage = new ChatVideoMsg();
			chatMessage.msgtime = getNowMessageTime();
			chatMessage.msgid = getNextMessageID();
			chatMessage.msgtype = 8;
			chatMessage.videolocal = vlocalpath;
			chatMessage.videolength = chatmessage.videolength;

			chatMessage.videoname = vlocalpath.substring(vlocalpath.lastIndexOf("/") + 1);
			chatMessage.videotype = vlocalpath.substring(vlocalpath.lastIndexOf(".") + 1);
			chatMessage.picturelocal = chatmessage.firstImg;
			
			chatsession.makeupBaseMessage(chatMessage);
			sendThisMessage(chatsession, chatMessage);
			
			postFile(chatsession.getMsgRouter(), chatMessage, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	@Override
	public int sendFileMessage(FileMessageBody chatmessage) {
		// Same flow for a generic file; type and name are cut from the path as in
		// sendPictureMessage.
		try {
			if (chatmessage == null) {
				return 0;
			}

			// 当前会话
			ChatSession chatsession = currentChatSession;
			
			String flocalpath = chatmessage.filelocal;
			
			ChatFileMsg chatMessage = new ChatFileMsg();
			chatMessage.msgtime = getNowMessageTime();
			chatMessage.msgid = getNextMessageID();
			chatMessage.msgtype = 4;
			chatMessage.filelocal = flocalpath;

			chatMessage.filetype = flocalpath.substring(flocalpath.lastIndexOf(".") + 1);
			chatMessage.filename = flocalpath.substring(flocalpath.lastIndexOf("/") + 1);
			
			chatsession.makeupBaseMessage(chatMessage);
			sendThisMessage(chatsession, chatMessage);
			
			postFile(chatsession.getMsgRouter(), chatMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	@Override
	public int sendSystemMessage(SystemMessageBody chatmessage) {
		// Builds a system message of msgtype 5. Each listed subtype is copied with its own fields,
		// and an unlisted subtype is not copied. For 51, 533 and 56 the new msgid becomes the
		// session's _remark_msgid; without a current session these three throw into the catch,
		// while other subtypes reach sendThisMessage, which drops them.
		try {
			if (chatmessage == null) {
				return 0;
			}

			// 当前会话
			ChatSession chatsession = currentChatSession;
			
			ChatSystemMsg chatMessage = new ChatSystemMsg();
			chatMessage.msgtime = getNowMessageTime();
			chatMessage.msgid = getNextMessageID();
			chatMessage.msgtype = 5;
			if (chatmessage.msgsubtype == 53) {
				chatMessage.msgsubtype = 53;
				chatMessage.proposal = chatmessage.proposal;
				chatMessage.score = chatmessage.score;
				chatMessage.solvestatus = chatmessage.solvestatus;
				chatMessage.solvestatustext = chatmessage.solvestatustext;
				chatMessage.scoreresult = chatmessage.scoreresult;
			}
			if (chatmessage.msgsubtype == 51) {
				chatMessage.msgsubtype = 51;
				chatsession._remark_msgid = chatMessage.msgid;
			}
			if (chatmessage.msgsubtype == 533) {
				chatMessage.msgsubtype = 533;
				chatsession._remark_msgid = chatMessage.msgid;
			}
			if (chatmessage.msgsubtype == 58) {
				chatMessage.msgsubtype = 58;
				chatMessage.parentpagetitle = chatmessage.parentpagetitle;
				
				// Three HTML entities are decoded after the raw copy above, so "a &amp; b" becomes
				// "a & b"; a null title keeps the null copied above.
				if (chatmessage.parentpagetitle != null) {
					chatMessage.parentpagetitle = chatmessage.parentpagetitle.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
				}
				
				// Nulls are replaced on the caller's body object before copying, so the message
				// carries "" rather than null for these two fields.
				if (chatmessage.parentpageurl == null) {
					chatmessage.parentpageurl = "";
				}
				chatMessage.parentpageurl = chatmessage.parentpageurl;
				if (chatmessage.sences == null) {
					chatmessage.sences = "";
				}
				
				chatMessage.sences = chatmessage.sences;
			}
			if (chatmessage.msgsubtype == 522) {
				chatMessage.msgsubtype = 522;
				chatMessage.isonlyone = chatmessage.isonlyone;
				chatMessage.isnottosend = chatmessage.isnottosend;
			}
			if (chatmessage.msgsubtype == 660) {
				chatMessage.msgsubtype = 660;
				chatMessage.isonlyone = chatmessage.isonlyone;
				chatMessage.isnottosend = chatmessage.isnottosend;
			}
			if (chatmessage.msgsubtype == 662) {
				chatMessage.msgsubtype = 662;
				chatMessage.isonlyone = chatmessage.isonlyone;
				chatMessage.isnottosend = chatmessage.isnottosend;
			}
			if (chatmessage.msgsubtype == 663) {
				chatMessage.msgsubtype = 663;
			}
			if (chatmessage.msgsubtype == 661) {
				chatMessage.msgsubtype = 661;
				chatMessage.isonlyone = chatmessage.isonlyone;
				chatMessage.isnottosend = chatmessage.isnottosend;
			}
			if (chatmessage.msgsubtype == 55) {
				chatMessage.msgsubtype = 55;
				chatMessage.goodShowType = chatmessage.goodShowType;
				chatMessage.goodsid = chatmessage.goodsid;
				chatMessage.goodsshowurl = chatmessage.goodsshowurl;
				chatMessage.itemparam = chatmessage.itemparam;
			}
			if (chatmessage.msgsubtype == 57) {
				chatMessage.msgsubtype = 57;
				chatMessage.erp = chatmessage.erp;
			}
			if (chatmessage.msgsubtype == 513) {
				chatMessage.msgsubtype = 513;
				chatMessage.usermanagerAction = chatmessage.usermanagerAction;
			}
			if (chatmessage.msgsubtype == 56) {
				chatMessage.msgsubtype = 56; // 发送询问对话
				chatMessage.invitation_action = chatmessage.invitation_action;
				chatMessage.invitation_type = chatmessage.invitation_type;
				chatMessage.invitation_srcUid = chatmessage.invitation_srcUid;
				
				chatsession._remark_msgid = chatMessage.msgid;
			}
			sendThisMessage(chatsession, chatMessage);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	@Override
	public void selectMsgBySetNum(int selectmsgnum) {
	}
	
	@Override
	public void notifyUserInputing(String settingid) {
	}
	
	public void getSettings(String settingid) {
		// Cached settings live in the "xnmobilesettings" preferences under settingid as
		// "<json>@<settingid>@@<millis>". A cache younger than one hour is replayed through
		// settingshandler; otherwise the configuration is requested and the reply goes to the same
		// handler.
		try {
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "xnmobilesettings");
			String settingsjsonWithTagAndTime = sp.getValue(settingid);  // 获取本地是否存在
			if (settingsjsonWithTagAndTime != null && settingsjsonWithTagAndTime.trim().length() != 0) {
				// The time is the text after the last "@@": for "{..}@s1@@5000" it is "5000", and
				// the part before it, "{..}@s1", is what the handler receives.
				String timeString = settingsjsonWithTagAndTime.substring(settingsjsonWithTagAndTime.lastIndexOf("@@") + 2);
				if (timeString != null && settingsjsonWithTagAndTime.trim().length() != 0) {
					// A non-numeric tail throws into the catch, so no request is made for this
					// settingid.
					long time = Long.parseLong(timeString);
					// 本地配置一小时内有效
					if (System.currentTimeMillis() - time <= 3600000L) {
						String settingsjsonWithTag = settingsjsonWithTagAndTime.substring(0, settingsjsonWithTagAndTime.lastIndexOf("@@"));
						// Any what but 10: 10 would save the cached copy again with a new time.
						settingshandler.sendMessage(settingshandler.obtainMessage(11, settingsjsonWithTag));
						return;
					}
				}
			}
			
			// The request URL keeps the flash server address up to and including "t2d/" and
			// appends the config path, so "H/t2d/x" becomes "H/t2d//config/6/<settingid>.json".
			String flashServerUrl = GlobalParam.getInstance().getFlashServerURL(GlobalParam.getInstance()._siteid);
			String url = flashServerUrl.substring(0, flashServerUrl.indexOf("t2d/") + "t2d/".length())
					+ "/config/6/" + settingid  + ".json";
			NtLog.i_logic("获取" + settingid + "配置    url: " + url);
			// XNHttpClient runs the task with settingid passed along and posts the result to
			// settingshandler.
			XNHttpClient.getInstance().addTask(new XNRunnable(settingshandler), url, settingid, settingshandler);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Network text (what 10) is stored with the current time. For any other what the stored copy
	 * is reloaded regardless of its age, so a failed request still uses an old cache. JSON sets
	 * autoconnect (default 0), ifopen_greet (default 1) and greet_detail, connects when
	 * autoconnect is 1 and schedules the greeting; any other text starts the request with argument
	 * 222.
	 */
	Handler settingshandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				NtLog.i_logic("获取 msg.what=" + msg.what);
				XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "xnmobilesettings");
				String settingsjsonWithTag  = msg.obj.toString();
				// The settingid is the text after the last '@', so "{..}@s1" gives "s1".
				String settingid = settingsjsonWithTag.substring(settingsjsonWithTag.lastIndexOf("@") + 1);
				switch (msg.what) {
				case 10: // 保存最新获取的配置
					NtLog.i_logic("获取配置    net return: " + settingsjsonWithTag);
					sp.putValue(settingid, settingsjsonWithTag + "@@" + System.currentTimeMillis()); 
					break;
				default:
					// With no stored copy the default "" has no "@@", so the incoming text is kept
					// and, unless it starts with "{", leads to the fallback branch below.
					String settingsjsonWithTagAndTime = sp.getValue(settingid, "");
					if (settingsjsonWithTagAndTime.contains("@@")) {
						settingsjsonWithTag = settingsjsonWithTagAndTime.substring(0, settingsjsonWithTagAndTime.lastIndexOf("@@"));
					}
					break;
				}
				
				// A session removed in the meantime is null here; the resulting exception is
				// caught, so nothing is started.
				ChatSession chatSession = findChatSessionBySettingid(settingid);
				if (settingsjsonWithTag != null && settingsjsonWithTag.trim().startsWith("{")) {
					// The JSON is everything before the last '@', so the settingid tag is stripped
					// again.
					String settingsjson = settingsjsonWithTag.substring(0, settingsjsonWithTag.lastIndexOf("@"));
					NtLog.i_logic("获取" + settingid + "配置    settingsjson: " + settingsjson);
					
					JSONObject jsonObject = new JSONObject(settingsjson);
					
					chatSession.autoconnect = jsonObject.optInt("autoconnect", 0);
					chatSession.ifopen_greet = jsonObject.optInt("ifopen_greet", 1);
					chatSession.greet_detail = jsonObject.optString("greet_detail", null);
					
					if (chatSession.autoconnect == 1) {
						chatSession.startToRequest(111); // 自动连接
					}
					sendGreet(chatSession, 1);
				}else{
					 chatSession.startToRequest(222); // 未获取到配置
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Shared with the evaluation handler. Each request overwrites it, so a reply is reported under
	 * the settingid of the latest request.
	 */
	private String evasessionid = null;
	/**
	 * Runs only in model 0. The API server is refreshed from _initServers when available;
	 * otherwise the last known value is reused. The request is signed with the MD5 of siteid, the
	 * Unix time in seconds and a fixed key, so siteid "s1" at second 100 hashes "s1100" followed
	 * by the key; the same timestamp is sent in the URL.
	 */
	public void getEvalueSettings(String settingid, String siteid) {
		try {
			evasessionid = settingid;
			
			if (GlobalParam.getInstance()._model != 0) {
				return;
			}
			if(GlobalParam.getInstance()._initServers != null){
				apiserver = GlobalParam.getInstance()._initServers._apiserver;
			}
			if (apiserver == null || apiserver.trim().length() == 0) {
				return;
			}
			long timestamp = System.currentTimeMillis() / 1000;
			String key = "API_SIGN_KEY_PLACEHOLDER";
			String md5 = siteid + timestamp + key;
			String sign = MD5Util.encode(md5);
			String url = apiserver + "/api/comment/getConsulationComment?" + "siteid=" + siteid + "&sign=" + sign + "&timestamp=" + timestamp;
			NtLog.i_logic("获取评价设置  url: " + url);
			XNHttpUitls.getInstance().doGet(url, evaluesettings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A reply is accepted only when status.code is "0000001". The commentstyle and commentcontent
	 * fields are read with default 0 (required defaults to 1) and passed to onEvalueSettings. A
	 * missing object throws into the inner catch, so no callback is made.
	 */
	Handler evaluesettings = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String evaluesettingsjson = msg.obj.toString();
			if (evaluesettingsjson == null || evaluesettingsjson.trim().length() == 0) {
				return;
			}
			// Read when the reply arrives, so it reflects the most recent request.
			String settingid = evasessionid;
			if (settingid == null) {
				return;
			}
			switch (msg.what) {
			case 10:
				try {
					NtLog.i_logic("获取评价设置   成功   msg: " + msg.obj.toString());
					JSONObject evaluesettings = new JSONObject(evaluesettingsjson);
					JSONObject status = evaluesettings.optJSONObject("status");
					NtLog.i_logic("onEvalueSettings,evaluesettings=="+evaluesettings);
					
					String code = status.optString("code", null);
					if(code == null || !code.equals("0000001")){
						return;
					}
					status.optString("message", null);

					JSONObject commentstyle = status.optJSONObject("commentstyle");
					int enableevaluation = commentstyle.optInt("enableevaluation", 0);
					int evaluation = commentstyle.optInt("evaluation", 0);
					int evalualbe_msgnum = commentstyle.optInt("evalualbe_msgnum", 0);
					int evalualbe_msgnum_force = commentstyle.optInt("evalualbe_msgnum_force", 0);
					
					JSONObject commentcontent = status.optJSONObject("commentcontent");
					int required = commentcontent.optInt("required", 1);
					int cc_progress = commentcontent.optInt("progress", 0);
					int cc_evaluation = commentcontent.optInt("evaluation", 0);
					String proposalhint = commentcontent.optString("proposal", "");
					if (_chatlistener != null) {
						NtLog.i_logic("获取评价设置   处理成功");
						_chatlistener.onEvalueSettings(settingid, required, enableevaluation,
								proposalhint, cc_evaluation, cc_progress, evalualbe_msgnum_force, evalualbe_msgnum, evaluation);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				break;
			case 20:
				NtLog.e_logic("获取评价设置   失败   msg: " + msg.obj.toString());
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * As with evasessionid, the latest request decides which id the leave-message reply is
	 * reported under.
	 */
	private String masessionid = null;
	/**
	 * Same model-0 restriction and signing scheme as getEvalueSettings, sent to the reply-list
	 * path.
	 */
	public void getLeaveMsgSettings(String settingid, String siteid) {
		try {
			masessionid = settingid;
			if (GlobalParam.getInstance()._model != 0) {
				return;
			}
			if(GlobalParam.getInstance()._initServers != null){
				apiserver = GlobalParam.getInstance()._initServers._apiserver;
			}
			if (apiserver == null || apiserver.trim().length() == 0) {
				return;
			}
			long timestamp = System.currentTimeMillis() / 1000;
			String key = "API_SIGN_KEY_PLACEHOLDER";
			String md5 = siteid + timestamp + key;
			String sign = MD5Util.encode(md5); 
			String url = apiserver + "/comment/getreplylist?" + "siteid=" + siteid + "&sign=" + sign + "&timestamp=" + timestamp;
			NtLog.i_logic("获取留言设置  url: " + url);
			XNHttpUitls.getInstance().doGet(url, leavemsgsettings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A reply is accepted only when status.code is "0000001"; isopen and isannounce default to 1.
	 * A non-zero isopen is reported at once with a null list. Only isopen 0 builds the list from
	 * lwsetting: non-object entries are skipped, title defaults to null, and required and show
	 * default to 0.
	 */
	Handler leavemsgsettings  = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String leavemsgsettingsjson = msg.obj.toString();
			if (leavemsgsettingsjson == null || leavemsgsettingsjson.trim().length() == 0) {
				return;
			}
			String settingid = masessionid;
			if (settingid == null) {
				return;
			}
			switch (msg.what) {
			case 10:
				try {
					NtLog.i_logic("获取留言设置  成功  msg: " + msg.obj.toString());
					JSONObject leavemsgsettings = new JSONObject(leavemsgsettingsjson);
					JSONObject status = leavemsgsettings.optJSONObject("status");
					String code = status.optString("code", null);
					if(code == null || !code.equals("0000001")){
						return;
					}
					status.optString("message", null);
					
					JSONObject data = status.optJSONObject("data");
					int isopen = data.optInt("isopen", 1);
					String leavewords = data.optString("leavewords", null);
					int isannounce = data.optInt("isannounce", 1);
					
					if (isopen != 0) {
						NtLog.i_logic("留言设置 处理成功    留言功能不可用");
						_chatlistener.onLeaveMsgSettings(settingid, isopen, leavewords, isannounce, null);
						return;
					}
					JSONArray lwsetting = data.optJSONArray("lwsetting");
					List<LeaveMsgSettingBody> leaveMsgSettingList = new ArrayList<LeaveMsgSettingBody>();
					
					// A missing lwsetting array throws into the catch, so no callback is made.
					for (int i = 0; i < lwsetting.length(); i++) {
						JSONObject setting = lwsetting.optJSONObject(i);
						if (setting != null) {
							NtLog.i_logic("留言设置 setting=" + setting.toString());
							LeaveMsgSettingBody leaveMsgSettingBody = new LeaveMsgSettingBody();
							leaveMsgSettingBody.title = setting.optString("title", null);
							leaveMsgSettingBody.required = setting.optInt("required", 0);
							leaveMsgSettingBody.show = setting.optInt("show", 0);
							leaveMsgSettingList.add(leaveMsgSettingBody);
						}
					}
					if (_chatlistener != null) {
						NtLog.i_logic("留言设置 处理成功");
						_chatlistener.onLeaveMsgSettings(settingid, isopen, leavewords, isannounce, leaveMsgSettingList);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				break;
			case 20:
				NtLog.i_logic("获取留言设置  失败");
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void sendLeaveMessage(LeaveMessageBody leavemessage) {
		// Requires a current session. The form fields are joined into a query string by
		// getPostParams and appended to a GET request on the session's manage server. The per-call
		// handler reports onLeaveMsgResult(1) on what 10 and onLeaveMsgResult(0) on what 20.
		try {
			final ChatSession chatsession = currentChatSession;
			if (chatsession == null) {
				return;
			}
			
			// Nulls become "" on the caller's object so the query carries empty values.
			if (leavemessage.parentpagetitle == null) {
				leavemessage.parentpagetitle = "";
			}
			if (leavemessage.parentpageurl == null) {
				leavemessage.parentpageurl = "";
			}
			String paramsStrToGet = XNHttpPostParam.getPostParams(new String[] { 
					"msg_name", leavemessage.leavename, 
					"msg_tel", leavemessage.phonenumber, 
					"msg_email", leavemessage.email, 
					"msg_content", leavemessage.leavetext, 
					"charset", "UTF-8",
					"parentpagetitle", leavemessage.parentpagetitle, 
					"parentpageurl", leavemessage.parentpageurl, 
					"myuid", GlobalParam.getInstance()._uid,
					"destuid", chatsession.getKfuid(),
					"ntkf_t2d_sid", "",	
					"source", "AndroidSDK2.5",
					});

			// A handler is created per call, so each leave message reports its own result.
			Handler leavemsghandler =new Handler() {
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 10:
						NtLog.i_logic( "发送留言  成功   msg: " + msg.obj.toString());
						if (_chatlistener != null) {
							_chatlistener.onLeaveMsgResult(1);
						}
						break;
					case 20:
						NtLog.e_logic("发送留言  失败   msg: " + msg.obj.toString());
						if (_chatlistener != null) {
							_chatlistener.onLeaveMsgResult(0);
						}
						break;

					default:
						break;
					}
				};
			};
			// The manage server comes from the session, not GlobalParam; a blank value ends the
			// call without any result callback.
			String manageserverurl = chatsession.getServersURL()._manageserver;
			if (manageserverurl == null || manageserverurl.trim().length() == 0) {
				return;
			}
			String version = "2.5";
			String modelappfrom =  "AndroidSDK";
			// sellerid is the site id derived from the session's settingid, while siteid is the
			// SDK's own site.
			String leavemsgurl = manageserverurl
					+ "queryservice.php?m=Index&a=queryService&t=leaveMsg&siteid=" + GlobalParam.getInstance()._siteid 
					+ "&sellerid=" + XNCoreUtils.getSiteidFromSettingid(chatsession.getSettingid())
				    + "&" + paramsStrToGet
					+ "&from=" + modelappfrom
					+ "&version=" + version;
			NtLog.i_logic("发送留言  url&params: " + leavemsgurl);
			XNHttpUitls.getInstance().doGet(leavemsgurl, leavemsghandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Settingid of the latest goods request. goodinfohandler reads it, so overlapping requests are
	 * all reported under the last one.
	 */
	private String goodssettingid = null;
	public void getGoodsInfo(String settingid, String url, boolean goodsIsChanged, boolean firstget) { 
		// goodsIsChanged图片或者地址有改变  firstget 第一次进会话
		try {
			// Unchanged goods with a cached JSON are answered from the session without a request.
			// firstget resets _toGetAgain to true and _toGetGoodsInfoTimes to 0.
			if (url == null || url.trim().length() == 0) {
				return;
			}
			ChatSession chatsession = findChatSessionBySettingid(settingid);
			if (chatsession == null) {
				return;
			}
			if (!goodsIsChanged && chatsession != null && chatsession._goodsinfojson != null) {	// 商品未变化时使用已缓存的商品信息
				if (_chatlistener != null) {
					_chatlistener.onGotGoodsInfo(chatsession.getSettingid(), chatsession._goodsinfojson);
				}
				return;
			}
			
			// The URL is recorded on the session before the request, so it is known even if the
			// request fails.
			chatsession._goodsShowUrl = url;
			if(firstget){
				chatsession._toGetAgain = true;
				chatsession._toGetGoodsInfoTimes = 0;
			}
			goodssettingid = settingid;

			NtLog.i_logic("获取商品详情    url: " + url + " settingid: " + chatsession.getSettingid()); 
			XNHttpUitls.getInstance().doGet(url, goodinfohandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the handler caches the JSON on the session, clears _toGetAgain and reports the
	 * JSON. On failure it sets _toGetAgain and reports onGotGoodsInfo(null, null). Empty replies
	 * and unknown sessions are ignored, leaving the flags as they were.
	 */
	Handler goodinfohandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String goodsinfojson = msg.obj.toString();

			NtLog.i_logic("获取商品详情   成功 222  msg" + msg.obj.toString());
			if (goodsinfojson == null || goodsinfojson.trim().length() == 0) {
				return;
			}
			ChatSession chatSession = findChatSessionBySettingid(goodssettingid);
			if (chatSession == null) {
				return;
			}

			switch (msg.what) {
				case 10:
						chatSession._toGetAgain = false;
						chatSession._goodsinfojson = goodsinfojson;
						if (_chatlistener != null) {
							_chatlistener.onGotGoodsInfo(goodssettingid, goodsinfojson);
						}
					NtLog.i_logic("获取商品详情   成功   msg" + msg.obj.toString());
					break;
				case 20:
					NtLog.e_logic("获取商品详情   失败   msg" + msg.obj.toString());
					chatSession._toGetAgain = true;
					if (_chatlistener != null) {
						_chatlistener.onGotGoodsInfo(null, null);
					}
					break;

				default:
					break;
			}
		};
	};
	
	
	
	@Override
	public void sendStatisticalData(int action) {
		// Skipped in model 1, without a current session, or without a manage server. The URL
		// carries the visitor id, the action, startChatWindowTime as htmlsid, the scene sessionid
		// and the settingid.
		try {
			if (GlobalParam.getInstance()._model == 1) {
				return;
			}
			ChatSession chatsession = currentChatSession;
			if (chatsession == null) {
				return;
			}

			String countparams = "&" + "guestid=" + GlobalParam.getInstance()._uid 
					+ "&" + "action=" + action 
					+ "&" + "htmlsid=" + startChatWindowTime 
					+ "&" + "chatsession=" + chatsession.getChatScene().sessionid
					+ "&" + "settingid=" + chatsession.getSettingid();
			
			if (chatsession.getServersURL() == null) {
				return;
			}
			String manageserverurl = chatsession.getServersURL()._manageserver;
			if (manageserverurl == null || manageserverurl.trim().length() == 0) {
				return;
			}
			String version = "2.5";
			String modelappfrom = "AndroidSDK";
			String statisticalurl = null;
			// sellerid is added only when the settingid does not contain the SDK's own siteid; for
			// settingid "abc_9" with siteid "abc" it is omitted.
			if (chatsession.getSettingid().contains(GlobalParam.getInstance()._siteid)) {
				statisticalurl = manageserverurl
						+ "statistic.php?m=Count&a=collection&type=chatjs&siteid="
						+ GlobalParam.getInstance()._siteid
						+ countparams
						+ "&from=" + modelappfrom
						+ "&version=" + version;
			}else{
				statisticalurl = manageserverurl
						+ "statistic.php?m=Count&a=collection&type=chatjs&siteid="
						+ GlobalParam.getInstance()._siteid 
						+ "&sellerid=" 
						+ XNCoreUtils.getSiteidFromSettingid(chatsession.getSettingid())
						+ countparams
						+ "&from=" + modelappfrom
						+ "&version=" + version;
			}
			
			NtLog.i_logic("发送统计   参数: action: " + action + " url: " + statisticalurl);
			// Sent as a POST with the parameters in the URL and no body; countHandler ignores the
			// reply.
			XNHttpUitls.getInstance().doPost(statisticalurl, null, countHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Handler countHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		};
	};	
	
	public int startAction(String title) {
		try {
			return startAction(title, "", "", "", "", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (_chatlistener != null) {
			_chatlistener.onError(702);
		}
		return 702;
	
	}
	
	// 用户行为轨迹
	@Override
	public int startAction(String title, String url, String sellerid,
			String ref, String orderid, String orderprice) {		
		// Wraps the arguments in a TrailActionBody; isvip and ntalkerparam keep that class's
		// defaults.
		TrailActionBody trailacbody = new TrailActionBody();
		trailacbody.ttl = title;
		trailacbody.url = url;
		trailacbody.sellerid = sellerid;
		trailacbody.ref = ref;
		trailacbody.orderid = orderid;
		trailacbody.orderprice = orderprice;
		return startAction(trailacbody);
	}
	
	@Override
	public int startAction(TrailActionBody trailbody) { 
		// Returns 0 in model 1 (nothing sent) or after dispatching, 702 before init or on an
		// exception, and 701 for a null body. The post itself is asynchronous, and its result is
		// only logged.
		try {
			if (GlobalParam.getInstance()._model == 1) {
				return 0;
			}
			
			if (!GlobalParam.getInstance()._initSDK) {
				if (_chatlistener != null) {
					_chatlistener.onError(702);
				}
				return 702;
			}
			
			if (trailbody == null) {
				if (_chatlistener != null) {
					_chatlistener.onError(701);
				}
				return 701;
			}

			String phoneModel = null;
			String phoneSystemEdition = null;
			
			//统计参数处理
			try {
				if (trailbody.url == null || trailbody.url.trim().length() == 0) {
					trailbody.url = "app://" +  trailbody.ttl + "/" + GlobalParam.getInstance()._machineid + "/" + System.currentTimeMillis();
				}else{
					if (!trailbody.url.startsWith("http://") && !trailbody.url.startsWith("https://")) {
						trailbody.url = "app://" + trailbody.ttl + "/" + GlobalParam.getInstance()._machineid + "/" + System.currentTimeMillis();
					}
				}
			} catch (Exception e) {
				trailbody.url = "app://" + trailbody.ttl + "/" + GlobalParam.getInstance()._machineid + "/" + System.currentTimeMillis();
			}
			
			try {
				// Device model and OS release fall back to fixed text if reading Build throws.
				phoneModel = Build.MODEL;
			} catch (Exception e) {
				phoneModel = "未知型号";
			}
			try {
				phoneSystemEdition = Build.VERSION.RELEASE;
			} catch (Exception e) {
				phoneSystemEdition = "未知版本";
			}
			
			String version = "2.5";
			String modelappfrom =  "AndroidSDK";
			String paramsStrToPost = XNHttpPostParam.getPostParams(new String[] { 
					"action", "save",
					"url", trailbody.url, 
					"siteid", GlobalParam.getInstance()._siteid, 
					"sellerid", trailbody.sellerid,
					"uid", GlobalParam.getInstance()._uid,
					"uname", GlobalParam.getInstance()._uname, 
					"userlevel", String.valueOf(GlobalParam.getInstance()._userlevel), 
					"cid", GlobalParam.getInstance()._machineid,
					"sid", GlobalParam.getInstance().getTrailSessionid(),
					"log", GlobalParam.getInstance()._log, 
					"orderid", trailbody.orderid,
					"orderprice", trailbody.orderprice, 
					"ref", trailbody.ref,
					"ts", String.valueOf(System.currentTimeMillis()),
					"ttl", trailbody.ttl, 
					"device", phoneModel,
					"isvip", String.valueOf(trailbody.isvip),  
					"productModel", phoneModel,
					"apiVersion", phoneSystemEdition, 
					"netType", String.valueOf(GlobalParam.getInstance()._netType),
					"ntalkerparam", trailbody.ntalkerparam,
					"from", modelappfrom, 
					"version", version
					});
			NtLog.i_ui("用户轨迹 old   startAction，paramsStrToget=" + paramsStrToPost);
			
			// Servers are looked up for the sellerid when one is given, else for the SDK's own
			// site. The result replaces the global _initServers, so a seller trail changes the
			// servers seen by later calls.
			String siteidtogetservers = null;
			if (trailbody.sellerid == null || trailbody.sellerid.trim().length() == 0) {
				siteidtogetservers = GlobalParam.getInstance()._siteid;
			}else{
				siteidtogetservers = trailbody.sellerid;
			}
			GlobalParam.getInstance()._initServers = GlobalParam.getInstance().getServersFromMap(siteidtogetservers);
			if(GlobalParam.getInstance()._initServers != null){
				// When no entry exists, trailserver keeps the value from the previous call.
				trailserver = GlobalParam.getInstance()._initServers._trailserver;
			}
			String trailmode = null;
			// A trail address may end in ":mode" plus a digit. Mode 0 strips the suffix; mode 1
			// strips it only for the app-open, app-close, chat-window and login titles and
			// otherwise leaves it; mode 2 replaces the address with "nosend". Each stripping
			// branch also sets GlobalParam.trailmode; for example "S:mode0" gives trailmode "0"
			// and address "S".
			if(trailserver != null && trailserver.toString().contains("mode")){
				trailmode = trailserver.substring(trailserver.trim().length()-1);
				int modebegin = trailserver.indexOf(":mode");
				if(trailmode.equals("0")){
					GlobalParam.getInstance().trailmode = 0;
					trailserver = trailserver.substring(0, modebegin);
				}else if(trailmode.equals("1") && (trailbody.ttl.equals("开启APP") || trailbody.ttl.equals(
						"关闭APP") || trailbody.ttl.equals("打开聊窗") || (trailbody.ttl.contains("登录账号")))){
					GlobalParam.getInstance().trailmode = 1;
					trailserver = trailserver.substring(0, modebegin);
				}else if(trailmode.equals("2")){
					GlobalParam.getInstance().trailmode = 2;
					trailserver = "nosend";    // 不再发送轨迹
				}
				NtLog.i_logic("轨迹地址，trailserver=" + trailserver);
			}
			// With no address yet, a single retry runs after 3000 ms using whatever _initServers
			// holds then, with the same mode rules. The immediate post below is skipped in this
			// case.
			if(trailserver == null || trailserver.trim().length() == 0){
				// 服务器中无该地址，在3s中之后发送轨迹
				trailhandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						if(GlobalParam.getInstance()._initServers != null){
							trailserver = GlobalParam.getInstance()._initServers._trailserver;
						}
						String trailmode = null;
						if(trailserver != null && trailserver.toString().contains("mode")){
							trailmode = trailserver.substring(trailserver.trim().length()-1);
							int modebegin = trailserver.indexOf(":mode");
							if(trailmode.equals("0")){
								GlobalParam.getInstance().trailmode = 0;
								trailserver = trailserver.substring(0, modebegin);
							}else if(trailmode.equals("1") && (trailbody.ttl.equals("开启APP") || trailbody.ttl.equals(
									"关闭APP") || trailbody.ttl.equals("打开聊窗") || (trailbody.ttl.contains("登录账号")))){
								GlobalParam.getInstance().trailmode = 1;
								trailserver = trailserver.substring(0, modebegin);
							}else if(trailmode.equals("2")){
								GlobalParam.getInstance().trailmode = 2;
								trailserver = "nosend";
							}
							NtLog.i_logic("轨迹地址2，trailserver=" + trailserver);
						}
						
						XNHttpUitls.getInstance().doPost(trailserver + "/userinfo.php?" + paramsStrToPost, null, trailhandler);
				     }
				},3000);
				  
			}
			
			// Immediate post to "<trailserver>/userinfo.php?<params>"; the reply only reaches
			// trailhandler's log.
			if(trailserver != null && trailserver.trim().length() !=0){
				NtLog.i_logic("轨迹地址3，trailserver=" + trailserver + "/userinfo.php?" + paramsStrToPost);
                XNHttpUitls.getInstance().doPost(trailserver + "/userinfo.php?" + paramsStrToPost, null, trailhandler);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 702;
		}
		return 0;
	}
	
	Handler trailhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			NtLog.i_ui("用户轨迹 old  returnStr=" + msg.obj.toString());
		};
	};

	/**
	 * Public entry that delegates to the two-argument form; video handling there depends on
	 * msgtype, not on this flag.
	 */
	public void postFile(MessageRouter messageroute, BaseMessage basemessage, boolean isvideo) {
		postFile(messageroute, basemessage);
	}
	
	/**
	 * Picks the local path by msgtype, reuses an earlier upload of the same path, and fails at
	 * once for empty or missing files or sites without a file server. The endpoint depends on the
	 * extension: ".amr" goes to audio, ".mp4" to video and anything else to image. Every outcome
	 * ends in messageroute.onPostFileACK.
	 */
	private void postFile(final MessageRouter messageroute, final BaseMessage basemessage) {
		// what 20, or an empty or network-error reply, is acknowledged as failure. Otherwise the
		// JSON fields for the message type are copied with "&amp;" decoded to "&". A missing field
		// throws into the catch, which also acknowledges failure.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);

				try {
					if (msg == null) {
						return;
					}

					if (msg.what == 20) {
						if (msg.obj != null) {
							// A failed reply ending in "mp4" sets uploadreturntype to "8" before
							// the failure is acknowledged.
							if (msg.obj.toString().endsWith("mp4")) {
								((ChatVideoMsg) basemessage).uploadreturntype = "8";
							}
						}
						messageroute.onPostFileACK(false, basemessage);
						return;
					}
					if (msg.obj == null || msg.obj.toString() == null || msg.obj.toString().trim().length() == 0
							|| msg.obj.toString().equals("网络异常")) {
						messageroute.onPostFileACK(false, basemessage);
						return;
					}
					JSONObject jsObject = new JSONObject(msg.obj.toString());
					NtLog.i_ui("上传图片文件","msg.obj.toString()="+msg.obj.toString());
					if (basemessage.msgtype == 2) {
						((ChatPictureMsg) basemessage).picturethumb = jsObject.getString("url").replace("&amp;", "&");
						((ChatPictureMsg) basemessage).picturesource = jsObject.getString("sourceurl").replace("&amp;", "&");
						((ChatPictureMsg) basemessage).picturename = jsObject.getString("oldfile");
						((ChatPictureMsg) basemessage).filesize = jsObject.getString("size");
						NtLog.i_ui("上传图片文件","((ChatPictureMsg) basemessage).picturethumb="+((ChatPictureMsg) basemessage).picturethumb);
					}else if (basemessage.msgtype == 6) {
						((ChatVoiceMsg) basemessage).voiceurl = jsObject.getString("url").replace("&amp;", "&");
						((ChatVoiceMsg) basemessage).voicemp3 = jsObject.getString("mp3").replace("&amp;", "&");
						((ChatVoiceMsg) basemessage).voicename = jsObject.getString("oldfile");
						((ChatVoiceMsg) basemessage).filesize = jsObject.getString("size");
						((ChatVoiceMsg) basemessage).voicelength = jsObject.getInt("length");
					}else if (basemessage.msgtype == 8) {
						// Video uploads arrive in two steps. Type "8" stores the video URL, "9"
						// clears both URLs, and any other type is the cover picture, whose URL is
						// stored before postFile runs again to upload the video. Each step is
						// acknowledged as success.
						String type = jsObject.getString("type");
						((ChatVideoMsg) basemessage).uploadreturntype = type;
						if ("8".equals(type)) {
							((ChatVideoMsg) basemessage).videourl = jsObject.getString("url").replace("&amp;", "&");
							((ChatVideoMsg) basemessage).videoname = jsObject.getString("oldfile");
							((ChatVideoMsg) basemessage).filesize = jsObject.getString("size");
						}else if ("9".equals(type)) {
							((ChatVideoMsg) basemessage).videourl = null;
							((ChatVideoMsg) basemessage).pictureurl = null;
						}else {
							((ChatVideoMsg) basemessage).pictureurl = jsObject.getString("url").replace("&amp;", "&");
							postFile(messageroute, basemessage);
						}
					}else if (basemessage.msgtype == 4) {
						((ChatFileMsg) basemessage).fileurl = jsObject.getString("url").replace("&amp;", "&");
						((ChatFileMsg) basemessage).filename = jsObject.getString("oldfile");
						((ChatFileMsg) basemessage).filesize = jsObject.getString("size");
					}

					messageroute.onPostFileACK(true, basemessage);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				messageroute.onPostFileACK(false, basemessage);
			};
		};

		try {
			// A null message is still acknowledged, with null.
			if (basemessage == null) {
				messageroute.onPostFileACK(false, basemessage);
				return;
			}
			String strlocalfilepath = null; 
			switch (basemessage.msgtype) {
			case 2:
				strlocalfilepath = ((ChatPictureMsg) basemessage).picturelocal;
				break;
			case 4:
				strlocalfilepath = ((ChatFileMsg) basemessage).filelocal;
				break;
			case 6:
				strlocalfilepath = ((ChatVoiceMsg) basemessage).voicelocal;
				break;
			case 8:
				((ChatVideoMsg) basemessage).uploadpic++;
				// uploadpic counts postFile calls for this video: odd counts upload the cover and
				// even counts the video. Counter 0→1 uploads picturelocal; that reply calls
				// postFile again, and 1→2 uploads videolocal. An odd count with the cover already
				// uploaded returns without any acknowledgement.
				if ((((ChatVideoMsg) basemessage).uploadpic % 2) == 1) { // 发第一张
					if (((ChatVideoMsg) basemessage).pictureurl == null) {
						strlocalfilepath = ((ChatVideoMsg) basemessage).picturelocal;
					}else {
						return;
					}
				}else { // 发第二张
					// An even count with the video already uploaded leaves the path null, which is
					// acknowledged as failure below.
					if (((ChatVideoMsg) basemessage).videourl == null) {
						strlocalfilepath = ((ChatVideoMsg) basemessage).videolocal;
					}
				}
				break;
			default:
				break;
			}
			
			if (strlocalfilepath == null || strlocalfilepath.trim().length() == 0) {
				messageroute.onPostFileACK(false, basemessage);
				return;
			}
			
			// getPostFileHistory returns a message uploaded earlier from the same local path; its
			// remote fields are copied and success is reported without a new upload.
			BaseMessage oldmessage = GlobalParam.getInstance().getPostFileHistory(strlocalfilepath);
			if (oldmessage != null) {
				MergeBaseMessage(basemessage, oldmessage);
				messageroute.onPostFileACK(true, basemessage);
				return;
			}
			
			File file = new File(strlocalfilepath);
			// File.length is 0 both for an empty file and for a path that does not exist.
			if (file.length() == 0) {
				messageroute.onPostFileACK(false, basemessage);
				return;
			}
			
			String siteid = messageroute._chatsession.getSiteid();
			// The file server belongs to the session's site, which can differ from the SDK's own
			// site.
			if(GlobalParam.getInstance().getServersFromMap(siteid) == null) {
				messageroute.onPostFileACK(false, basemessage);
				return;
			}
			String url = GlobalParam.getInstance().getServersFromMap(siteid)._fileserver;

			Map<String, File> files = new HashMap<String, File>();
			Map<String, String> params = new HashMap<String, String>();
			files.put("userfile", file);
			params.put("siteid", siteid);
			
			// The extension picks the upload action; all three send the file under the "userfile"
			// part.
			if (strlocalfilepath.endsWith(".amr")) {
				String urlstr = url + "/imageupload.php?action=uploadaudio&siteid=" + siteid + "&type=json";
				XNHttpUitls.getInstance().doPostFile(urlstr, files, handler);
			}else if (strlocalfilepath.endsWith(".mp4")) {
				String urlstr = url + "/imageupload.php?action=uploadvideo&siteid=" + siteid + "&type=json";
				XNHttpUitls.getInstance().doPostFile(urlstr, files, handler);
			}else {
				String urlstr = url + "/imageupload.php?action=uploadimage&siteid=" + siteid + "&type=json";
				XNHttpUitls.getInstance().doPostFile(urlstr, files, handler);
			}
		}catch (Exception e) {
			e.printStackTrace();
			messageroute.onPostFileACK(false, basemessage);
		}
	}
	
	/**
	 * Copies the remote fields of an earlier upload into a message of the same type, leaving local
	 * paths untouched. If the types differ, a cast throws into the catch and nothing more is
	 * copied.
	 */
	private void MergeBaseMessage(BaseMessage message, BaseMessage tempmessage) {
		try {
			if (message == null || tempmessage == null) {
				return;
			}
			switch (message.msgtype) {
			case 2:
				((ChatPictureMsg) message).picturethumb = ((ChatPictureMsg) tempmessage).picturethumb;
				((ChatPictureMsg) message).picturesource = ((ChatPictureMsg) tempmessage).picturesource;
				((ChatPictureMsg) message).picturename = ((ChatPictureMsg) tempmessage).picturename;
				((ChatPictureMsg) message).filesize = ((ChatPictureMsg) tempmessage).filesize;
				((ChatPictureMsg) message).picturetype = ((ChatPictureMsg) tempmessage).picturetype;
				break;
			case 4:
				((ChatFileMsg) message).fileurl = ((ChatFileMsg) tempmessage).fileurl;
				((ChatFileMsg) message).filetype = ((ChatFileMsg) tempmessage).filetype;
				((ChatFileMsg) message).filename = ((ChatFileMsg) tempmessage).filename;
				((ChatFileMsg) message).filesize = ((ChatFileMsg) tempmessage).filesize;
				break;
			case 6:
				((ChatVoiceMsg) message).voiceurl = ((ChatVoiceMsg) tempmessage).voiceurl;
				((ChatVoiceMsg) message).voicemp3 = ((ChatVoiceMsg) tempmessage).voicemp3;
				((ChatVoiceMsg) message).voicename = ((ChatVoiceMsg) tempmessage).voicename;
				((ChatVoiceMsg) message).filesize = ((ChatVoiceMsg) tempmessage).filesize;
				((ChatVoiceMsg) message).voicetype = ((ChatVoiceMsg) tempmessage).voicetype;
				((ChatVoiceMsg) message).voicelength = ((ChatVoiceMsg) tempmessage).voicelength;
				break;
			case 8:
				((ChatVideoMsg) message).videourl = ((ChatVideoMsg) tempmessage).videourl;
				((ChatVideoMsg) message).pictureurl = ((ChatVideoMsg) tempmessage).pictureurl;
				((ChatVideoMsg) message).videoname = ((ChatVideoMsg) tempmessage).videoname;
				((ChatVideoMsg) message).filesize = ((ChatVideoMsg) tempmessage).filesize;
				((ChatVideoMsg) message).videolength = ((ChatVideoMsg) tempmessage).videolength;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void saveChatInfoToDB(final String chatsessionid, final String settingid, final String settingname, final String kfuid, final String kfname, final ChatParamsBody chatParams) {
		// Turns session identity and chat parameters into JSON and stores it under settingid on a
		// pool thread. org.json's put with a null value stores no key, so null fields are absent,
		// and getChatInfoFromDB reads them with containsKey.
		try {
			JSONObject chatparamsjson = new JSONObject();
			
			chatparamsjson.put("chatsessionid", chatsessionid);
			chatparamsjson.put("settingid", settingid);
			chatparamsjson.put("settingname", settingname);
			chatparamsjson.put("kfuid", kfuid);
			chatparamsjson.put("kfname", kfname);
			
			if (chatParams != null) {
				chatparamsjson.put("chatWindowClassName", chatParams.chatWindowClassName); 
				chatparamsjson.put("customerconent", chatParams.matchstr);
				chatparamsjson.put("erpparam", chatParams.erpParam);
				chatparamsjson.put("headurl", chatParams.headurl);
				chatparamsjson.put("headlocaldir", chatParams.headlocaldir);
				chatparamsjson.put("clickurltoshow_type", chatParams.clickurltoshow_type);
				
				chatparamsjson.put("appgoodsinfo_type", chatParams.itemparams.appgoodsinfo_type);
				chatparamsjson.put("clientgoodsinfo_type", chatParams.itemparams.clientgoodsinfo_type);
				chatparamsjson.put("clicktoshow_type", chatParams.itemparams.clicktoshow_type);
				chatparamsjson.put("goods_id", chatParams.itemparams.goods_id);
				chatparamsjson.put("goods_name", chatParams.itemparams.goods_name);
				chatparamsjson.put("goods_price", chatParams.itemparams.goods_price);
				chatparamsjson.put("goods_image", chatParams.itemparams.goods_image);
				chatparamsjson.put("goods_url", chatParams.itemparams.goods_url);
				chatparamsjson.put("goods_showurl", chatParams.itemparams.goods_showurl);
			}
			
			// The JSON is complete before the write is scheduled; the write runs later on a pool
			// thread.
			NtThreadPools.getInstance().getThread().execute(new Runnable() {
				@Override
				public void run() {
					 GlobalParam.getInstance().readOrWriteDb.addChatSessionInfo(settingid, chatparamsjson.toString());
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds allChatInfoMap from storage: "basicinfo" plus one map per stored row keyed by its
	 * settingid, each extended with a "chatparams" ChatParamsBody built from the stored keys.
	 * Entries from earlier calls are not cleared. Returns null if anything throws.
	 */
	public Map<String, Map<String, Object>> getChatInfoFromDB() {
		try {
			allChatInfoMap.put("basicinfo", getBasicInfoFromDB());
			
			Map<String, String> paramsmap = GlobalParam.getInstance().readOrWriteDb.selectChatSessionsInfo();
			//遍历所有settingid的map
			for (String paramsStr : paramsmap.values()) {
				Map<String, Object> onechatsessioninfomap = getMapForJson(paramsStr);
				//拼装本地的chatparams中的信息
				ChatParamsBody chatparams = new ChatParamsBody();
				if (onechatsessioninfomap.containsKey("chatWindowClassName")) {
					chatparams.chatWindowClassName = (String)onechatsessioninfomap.get("chatWindowClassName");
				}

				if (onechatsessioninfomap.containsKey("customerconent")) {
					chatparams.matchstr = (String)onechatsessioninfomap.get("customerconent");
				}
				if (onechatsessioninfomap.containsKey("erpparam")) {
					chatparams.erpParam = (String)onechatsessioninfomap.get("erpparam");
				}
				if (onechatsessioninfomap.containsKey("headurl")) {
					chatparams.headurl = (String)onechatsessioninfomap.get("headurl");
				}
				if (onechatsessioninfomap.containsKey("headlocaldir")) {
					chatparams.headlocaldir = (String)onechatsessioninfomap.get("headlocaldir");
				}
				
				if (onechatsessioninfomap.containsKey("clickurltoshow_type")) {
					// org.json yields Integer for small whole numbers, so these casts match the
					// ints written by saveChatInfoToDB.
					chatparams.clickurltoshow_type = (Integer)onechatsessioninfomap.get("clickurltoshow_type");
				}
				
				if (onechatsessioninfomap.containsKey("appgoodsinfo_type")) {
					chatparams.itemparams.appgoodsinfo_type = (Integer)onechatsessioninfomap.get("appgoodsinfo_type");
				}
				
				if (onechatsessioninfomap.containsKey("clientgoodsinfo_type")) {
					chatparams.itemparams.clientgoodsinfo_type = (Integer)onechatsessioninfomap.get("clientgoodsinfo_type");
				}
				
				if (onechatsessioninfomap.containsKey("clicktoshow_type")) {
					chatparams.itemparams.clicktoshow_type = (Integer)onechatsessioninfomap.get("clicktoshow_type");
				}
				
				if (onechatsessioninfomap.containsKey("goods_id")) {
					chatparams.itemparams.goods_id = (String)onechatsessioninfomap.get("goods_id");
				}
				
				if (onechatsessioninfomap.containsKey("goods_name")) {
					chatparams.itemparams.goods_name = (String)onechatsessioninfomap.get("goods_name");
				}
				
				if (onechatsessioninfomap.containsKey("goods_price")) {
					chatparams.itemparams.goods_price = (String)onechatsessioninfomap.get("goods_price");
				}
				
				if (onechatsessioninfomap.containsKey("goods_image")) {
					chatparams.itemparams.goods_image = (String)onechatsessioninfomap.get("goods_image");
				}
				
				if (onechatsessioninfomap.containsKey("goods_url")) {
					chatparams.itemparams.goods_url = (String)onechatsessioninfomap.get("goods_url");
				}
				
				if (onechatsessioninfomap.containsKey("goods_showurl")) {
					chatparams.itemparams.goods_showurl = (String)onechatsessioninfomap.get("goods_showurl");
				}
				
				onechatsessioninfomap.put("chatparams", chatparams);
				
				// Keyed by the row's settingid. A row whose JSON cannot be parsed yields a null
				// map, and the call then ends in the catch.
				allChatInfoMap.put((String)onechatsessioninfomap.get("settingid"), onechatsessioninfomap);
			}
			return allChatInfoMap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies only top-level keys; nested objects stay as JSONObject values. Returns null when the
	 * text is not a JSON object.
	 */
	private Map<String, Object> getMapForJson(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			Iterator<String > keyIter= jsonObject.keys();
			String key;
			Object value;
			Map<String, Object> valueMap = new HashMap<String, Object>();
			while(keyIter.hasNext()){
				key = keyIter.next();
				value = jsonObject.get(key);
				valueMap.put(key, value);
			}
			return valueMap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when no basic-info row exists or the row cannot be parsed.
	 */
	public Map<String, Object> getBasicInfoFromDB() {
		try {
			String basicinfostr= GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			if (basicinfostr == null || basicinfostr.trim().length() == 0) {
				return null;
			}
			return getMapForJson(basicinfostr );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public Map<String, Map<String, Object>> isNeedToReInit(Context context) {
		// Returns null and restores nothing when siteid and appkey are still set. Otherwise it
		// flags the restore for reCreatAllChatSession, reloads the uid, opens the user database,
		// loads all stored chat info and reapplies the stored global settings. Returns null on any
		// exception, for example when no basic-info row exists.
		try {
			NtLog.i_logic("恢复数据" );
			if (GlobalParam.getInstance()._siteid != null && GlobalParam.getInstance()._appkey != null) {
				return null;
			}
			restoryOndestory = true;
			GlobalParam.getInstance().isCrashed = true;

			GlobalParam.getInstance()._appContext = context;
			XNSPHelper sp = new XNSPHelper(context, (String) GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			// Uses a fixed default string when no uid was saved.
			GlobalParam.getInstance()._uid = sp.getValue("uid", "nuknown");
			
			GlobalParam.getInstance().initCurrentUsersDB("listMsg");
			String currentChatSessionid = sp.getValue("currentChatSessionid", "nuknown");
			Map<String, Map<String, Object>> infomap = getChatInfoFromDB();
			// The saved current chatsessionid is attached to the basic info returned to the
			// caller.
			infomap.get("basicinfo").put("currentChatSessionid", currentChatSessionid);
			
			if (infomap.get("basicinfo").containsKey("flashserverurlfromweb")) {
				GlobalParam.getInstance()._flashserverfromweb = (String)infomap.get("basicinfo").get("flashserverurlfromweb");
			}
			if (infomap.get("basicinfo").containsKey("issingle")) {
				GlobalParam.getInstance()._issingle = (Integer)infomap.get("basicinfo").get("issingle");
			}
			if (infomap.get("basicinfo").containsKey("isShowCard")) {
				GlobalParam.getInstance().isShowCard = (Boolean)infomap.get("basicinfo").get("isShowCard");
			}
			if (infomap.get("basicinfo").containsKey("isShowVideo")) {
				GlobalParam.getInstance().isShowVideo = (Boolean)infomap.get("basicinfo").get("isShowVideo");
			}
			if (infomap.get("basicinfo").containsKey("timeInMinuteBySet")) {  // 休眠的机制
				int time = (Integer)infomap.get("basicinfo").get("timeInMinuteBySet");
				// Only values from 60000 to 600000 ms are applied, the same range
				// setReceiveUnReadMsgTime produces from 1 to 10 minutes; 300000 is applied and 30
				// is ignored.
				if (time >= 60 * 1000 && time <= 10 * 60 * 1000) {
					GlobalParam.getInstance().timeInMinuteBySet = time;
				}
			}
			NtLog.i_logic("恢复数据成功" );
			return infomap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Last value passed to setChatWindowStatus; -1 until then, and read only by sendGreet's log.
	 */
	int currentChatWindowStatus = -1;
	/**
	 * Schedules the configured greeting 1000 ms later on settingshandler when ifopen_greet is 1
	 * and the text is not blank. The delayed call goes through sendTextMessage, so it reaches
	 * whichever session is current at that moment; location only appears in the log.
	 */
	private void sendGreet(final ChatSession chatSession,int location){ 
		NtLog.i_ui("问候语问题，currentChatWindowStatus="+currentChatWindowStatus+",location="+location);
		if (chatSession.ifopen_greet == 1) {
			if (chatSession.greet_detail == null || chatSession.greet_detail.trim().length() == 0) {
				return;
			}
			final TextMessageBody textMessageBody = new TextMessageBody();
			textMessageBody.textmsg = chatSession.greet_detail;
			textMessageBody.fontsize = 20;
			textMessageBody.color = "0x000000";
			textMessageBody.italic = false;
			textMessageBody.bold = false;
			textMessageBody.underline = false;
			textMessageBody.isGreet = true;
			settingshandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					NtLog.i_logic( "发送问候语 location="+location);
					sendTextMessage(textMessageBody);
				}
			}, 1000);
		}
	}

	@Override
	public void setChatWindowStatus(int chatWindowStatus) {
		// Status 1 marks a fresh entry, resets the send timestamp to 0 and resends the greeting if
		// the session was closed. Statuses 3 and 4 set the sleep timeout from the global setting
		// and stamp the current time. Other values are only recorded.
		currentChatWindowStatus = chatWindowStatus;
		ChatSession chatsession = currentChatSession;
		if (chatsession == null) {
			return;
		}
		if(chatWindowStatus == 4){
			chatsession.timeInMinuteForSleep = GlobalParam.getInstance().timeInMinuteBySet;
			chatsession._sendMessageTimeStamp = System.currentTimeMillis();
		}
		
		if (chatWindowStatus == 1) {
			chatsession.setJustComingInChatWindow(true);
			chatsession._sendMessageTimeStamp = 0;
			if(chatsession.closeChat){
				sendGreet(chatsession,2);
			}
		}else if (chatWindowStatus == 3) {
			chatsession.timeInMinuteForSleep = GlobalParam.getInstance().timeInMinuteBySet;
			chatsession._sendMessageTimeStamp = System.currentTimeMillis();
		}
	}
	
	@Override
	public int sendPredictMessage(PredictMessageBody predictmessage) {
		return 0;
	}
	
	@Override
	public List<Map<String, Object>> getSettingInfoList() {
		// Returns null when there is no database object.
		if (GlobalParam.getInstance().readOrWriteDb == null) {
			return null;
		}
		NtLog.i_ui("调用getSettingInfoList方法   ");
		return GlobalParam.getInstance().readOrWriteDb.selectSettingList();
	}
	
	public void deleteSettingInfoItem(String settingid) {
		if (GlobalParam.getInstance().readOrWriteDb == null) {
			return;
		}
		GlobalParam.getInstance().readOrWriteDb.deleteSettingListItem(settingid);
	}
	
	@Override
	public String getSessionid(String settingid) {
		// Returns null when no session exists for the settingid.
		ChatSession chatsession = findChatSessionBySettingid(settingid);
		return chatsession == null ? null : chatsession.getSessionId();
	}
	
	@Override
	public void setFlashServerURLfromWeb(String flashserverurl) {
		// The value is kept in memory first. It is written into the stored basic-info JSON only
		// when a database and a non-empty row exist, so that isNeedToReInit can restore it.
		// setIsSingle, setShowCard, setShowVideo and setReceiveUnReadMsgTime follow the same
		// pattern.
		try {
			GlobalParam.getInstance()._flashserverfromweb = flashserverurl; 
			if (GlobalParam.getInstance().readOrWriteDb == null) {
				return;
			}
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			if (TextUtils.isEmpty(basicinfostr)) {
				return;
			}
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("flashserverurlfromweb", flashserverurl);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setIsSingle(int issingle) {
		try {
			GlobalParam.getInstance()._issingle = issingle; 
			if (GlobalParam.getInstance().readOrWriteDb == null) {
				return;
			}
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			if (TextUtils.isEmpty(basicinfostr)) {
				return;
			}
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("issingle", issingle);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setShowCard(boolean isShowCard) {
		try {
			NtLog.i_ui("调用setShowCard方法   isShowCard: " + isShowCard);
			GlobalParam.getInstance().isShowCard = isShowCard;
			if (GlobalParam.getInstance().readOrWriteDb == null) {
				return;
			}
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			if (TextUtils.isEmpty(basicinfostr)) {
				return;
			}
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("isShowCard", isShowCard);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setShowVideo(boolean isShowVideo) {
		try {
			NtLog.i_ui("调用getSettingInfoList方法   isShowVideo: " + isShowVideo);
			GlobalParam.getInstance().isShowVideo = isShowVideo;
			if (GlobalParam.getInstance().readOrWriteDb == null) {
				return;
			}
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			if (TextUtils.isEmpty(basicinfostr)) {
				return;
			}
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("isShowVideo", isShowVideo);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void setReceiveUnReadMsgTime(int timeInMinute) {
		// Clamped to 1..10 minutes, then stored in milliseconds: 15 becomes 10 and 600000 ms, 0
		// becomes 1 and 60000 ms.
		if (timeInMinute > 10) {
			timeInMinute = 10;
		}
		if (timeInMinute < 1) {
			timeInMinute = 1;
		}
		GlobalParam.getInstance().timeInMinuteBySet = timeInMinute * 60 * 1000;
		NtLog.i_ui("调用setReceiveUnReadMsgTime方法   time: " + timeInMinute);
		try {
			if (GlobalParam.getInstance().readOrWriteDb == null) {
				return;
			}
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			if (TextUtils.isEmpty(basicinfostr)) {
				return;
			}
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("timeInMinuteBySet", GlobalParam.getInstance().timeInMinuteBySet);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onTransferSessionToTChat(TransferActionData transferActionData) {
		// Null is ignored; otherwise the data is kept in GlobalParam as _transferActionData.
		if(transferActionData == null) return;
		
		GlobalParam.getInstance()._transferActionData =  transferActionData ;
		NtLog.i_logic ("transfertest","传到底层,_transferActionData.srcId:"+GlobalParam.getInstance()._transferActionData.srcId+",transferActionData.transferUserId:"+GlobalParam.getInstance()._transferActionData.transferUserId+",transferActionData.transferUserId:"+GlobalParam.getInstance()._transferActionData.sessionid);
	}
}
