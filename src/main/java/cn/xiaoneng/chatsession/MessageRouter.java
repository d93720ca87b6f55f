/*
 * Tracks and moves the messages of one chat session. The constructor loads stored history on a
 * background thread into the all-messages map and localmsglist. Incoming messages are deduplicated
 * by msgid against that map. Outgoing ones go through the upload check, are queued in a list and a
 * map keyed by msgid, and are published through the session. ACK callbacks and run() take finished
 * or exhausted messages out of the queue. Each status change is written to the database on its own
 * thread and reported to the UI through the session.
 */
package cn.xiaoneng.chatsession;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.im.XNIMService;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.XNSPHelper;
import cn.xiaoneng.xpush.XPush;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 维护接待窗口的消息队列和消息流转
 *
 */
public class MessageRouter implements Runnable {

	/**
	 * Supplies the settingid, chat scene, server URLs and publishing, and receives all UI
	 * notifications.
	 */
	public ChatSession			_chatsession		= null;
	/**
	 * Keyed by msgid; holds history, received and sent messages and is the duplicate check for all
	 * three paths; synchronized because the loader thread fills it while other callers read it.
	 */
	private Map<String,BaseMessage>	_wholeMsgMap		= Collections.synchronizedMap(new HashMap<String,BaseMessage>());							// 接待窗口中所有的消息
	/**
	 * Ordered pending queue walked by run(); removeMessage keeps it in step with _needSendMsgMap.
	 */
	private Vector<BaseMessage>		_needSendMsgList	= new Vector<BaseMessage>(100);								// 未发送消息的list
	/**
	 * Same pending messages keyed by msgid, used to avoid queueing twice and to find a message
	 * when its ACK arrives.
	 */
	private Map<String,BaseMessage>	_needSendMsgMap		= new HashMap<String,BaseMessage>();							// 未发送消息的map


	public MessageRouter(ChatSession chatsession) {

		try {

			_chatsession = chatsession;

			// Loads history off the calling thread so creating the router never waits on the
			// database.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try{
						// 读取最近消息
						NtLog.i_ui(new String[]{"XPush.notifysettingid000=="+XPush.notifysettingid});
						// localmsglist is filled on this thread; outputMsgList2UI waits for
						// localmsglistLoaded before it reads it.
						if (GlobalParam.getInstance().readOrWriteDb != null && _chatsession.getSettingid() != null) {
							// Without a database or settingid, localmsglist stays null and the
							// thread returns; the finally block still marks loading done.
							localmsglist = GlobalParam.getInstance().readOrWriteDb.selectMsg(_chatsession.getSettingid());
						}
						if (localmsglist == null) {
							return;
						}

						for (int i = 0; i < localmsglist.size(); i++) {
							// 未发送成功的消息标记为发送失败
							if (localmsglist.get(i).sendstatus != 2) {
								localmsglist.get(i).sendstatus = 3;
							}
							_wholeMsgMap.put(localmsglist.get(i).msgid, localmsglist.get(i));
						}

						// 恢复历史信息
						XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "HMC");
						// After a crash, entries from the saved position onward are shown as new;
						// e.g. saved 10 and 14 loaded marks entries 10 to 13. Returning here keeps
						// the old position stored.
						if (GlobalParam.getInstance().isCrashed) {
							int count = sp.getInt("historylocation");
							for (int i = count; i < localmsglist.size(); i++) {
								localmsglist.get(i).isHistoryMsg = false;
							}
							return;
						}
						// On a normal start the current count becomes the boundary used after a
						// later crash.
						sp.putInt("historylocation", localmsglist.size());
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// Set even on early return or exception so outputMsgList2UI is not held
						// back forever.
						localmsglistLoaded = true;
					}

				}
			}).start();

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * 在后台线程中将msg存储到数据库（当前接待窗口）
	 * 
	 * @param bmsg
	 * @param location 调用位置标识
	 */
	public void saveMsgToDB(final BaseMessage bmsg, final int location) {

		try {

			if (bmsg.isnosavetodb) {
				// 当前消息不存数据库
				return;
			}
			NtLog.i_logic(new String[]{"存储msg 到 db"});
			// Every save runs on its own thread, so two saves of the same message can finish in
			// either order.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
					if (GlobalParam.getInstance().readOrWriteDb == null) {
						return;
					}
					GlobalParam.getInstance().readOrWriteDb.addMsg(bmsg, _chatsession.getSettingid());
				}catch(Exception e){
					e.printStackTrace();
				}

				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Written by the loader thread; readers check localmsglistLoaded first, whose volatile write
	 * makes the list visible.
	 */
	List<BaseMessage> localmsglist = null;
	private volatile boolean localmsglistLoaded = false;

	/**
	 * 如果用户头像变更，需要同步更新该用户的消息（包括数据库中的）<br>
	 */
	public void updateUserInfoToDB(ChatBaseUser chatuser) {

		try {
			if(chatuser!=null && !chatuser.uid.contains("_ISME9754_T2D_") ){
				return;
			}
			for (BaseMessage bmsg : _wholeMsgMap.values()) {

				// skip 其他用户发出的消息
				if (chatuser.uid != null && bmsg.uid != null && !bmsg.uid.equals(chatuser.uid)) {
					continue;
				}

				// A message whose icon already equals the new one is skipped.
				if (chatuser != null && bmsg != null && bmsg.uicon.equals(chatuser.usericon)) {
					continue;
				}
				bmsg.uicon = chatuser.usericon;
				// Each changed message gets its own save thread.
				saveMsgToDB(bmsg, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将消息从发送队列和消息MAP中去掉<br>
	 * @param queue 消息队列
	 * @param map   消息MAP
	 * @param message   要删除的消息
	 * @param location 调用位置标识
	 */
	private void removeMessage(Vector<BaseMessage> queue, Map<String, BaseMessage> map, BaseMessage message, int location) {

		try {

			if (queue == null || map == null || message == null || message.msgid == null) {
				return;
			}

			// Removed from the map first, so a later ACK for this msgid finds nothing.
			map.remove(message.msgid);

			for (BaseMessage m : queue) {

				if (m == null || !m.msgid.equals(message.msgid)) {
					continue;
				}
				queue.remove(m);
				// Stops after the first match; iterating the Vector on after remove() would throw
				// ConcurrentModificationException.
				break;
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * 接收消息
	 * 
	 * @param bmsg
	 */
	public void receiveMessage(BaseMessage bmsg) {

		try {

			if (bmsg == null) {
				return;
			}

			XNIMService.getInstance().setOnceChatedFlag();

			// 该msg已经发送到UI
			if (_wholeMsgMap.containsKey(bmsg.msgid)) {
				bmsg.isHasRead = true;
				return;
			}

			// 收到消息修改消息状态为发送成功
			bmsg.sendstatus = 2;
			_wholeMsgMap.put(bmsg.msgid, bmsg);

			saveMsgToDB(bmsg, 1);
			// 通知UI显示消息
			_chatsession.notifyChatMessage2UI(null, bmsg, 1);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 发送消息，图片、语音、文件、视频消息需要先上传文件
	 * 
	 * @param bmsg
	 *            要发送的消息
	 */
	public void sendMessage(BaseMessage bmsg) {

		try {

			if (bmsg == null) {
				return;
			}

			// Picture, voice, file and video types, judged by the casts in sendMessageWithPost,
			// may need an upload first.
			if (bmsg.msgtype == 2
					|| bmsg.msgtype == 6 
					||bmsg.msgtype == 4
					|| bmsg.msgtype == 8){
				sendMessageWithPost(bmsg);

			} else {
				sendMessageWithoutPost(bmsg);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** 
	 * 发送文本消息和组件直接添加消息<br>
	 * @param bmsg<br>
	 */
	private void sendMessageWithoutPost(BaseMessage bmsg) {
		try{
			if (bmsg == null) {
				return;
			}

			// 消息已经发出去，不需要再次处理
			if (_wholeMsgMap.containsKey(bmsg.msgid) && bmsg.sendstatus == 2) {
				return;
			}

			bmsg.sendstatus = 0;
			if (!_wholeMsgMap.containsKey(bmsg.msgid)) {
				_wholeMsgMap.put(bmsg.msgid, bmsg);
			}

			// Type 533 is only queued and published, never saved or shown.
			if (bmsg.msgtype == 533) {
				// 预测不是消息，是结构体，预测内容临时属性存储去处
				sendMessageByQueueList(bmsg, 1);
				return;
			}

			// Messages marked isnottosend are still saved and shown, just not queued.
			if (bmsg.isnottosend == false) {
				sendMessageByQueueList(bmsg, 2);
			}

			// Robot messages are queued but not saved or shown from here.
			if (bmsg.msgtype != 533 && !bmsg.isRobert) {
				saveMsgToDB(bmsg, 2);
				NtLog.i_logic(new String[]{"custom notifyChatMessage2UI,msg = "+bmsg.textmsg});
				_chatsession.notifyChatMessage2UI(null, bmsg, 1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/** 
	 * 发送非文本消息，如图片、语音<br>
	 * @param bmsgtopost<br>
	 */
	private void sendMessageWithPost(BaseMessage bmsgtopost) {

		try {

			if (bmsgtopost == null) {
				return;
			}

			// 消息已经发出去，不需要再次处理
			if (_wholeMsgMap.containsKey(bmsgtopost.msgid) && bmsgtopost.sendstatus == 2) {
				return;
			}

			// 步骤1：状态为正在发送
			bmsgtopost.sendstatus = 0;
			if (!_wholeMsgMap.containsKey(bmsgtopost.msgid)) {
				_wholeMsgMap.put(bmsgtopost.msgid, bmsgtopost);
			}

			// 步骤2：根据不同消息类型，判断该消息里是否已经有图片、语音等url地址
			String fileurl = null;
			// A filled URL field means the file is already uploaded; for pictures the thumbnail
			// field is checked.
			if (bmsgtopost.msgtype == 2) {
				fileurl = ((ChatPictureMsg) bmsgtopost).picturethumb;
			} else if (bmsgtopost.msgtype == 6) {
				fileurl = ((ChatVoiceMsg) bmsgtopost).voiceurl;
			} else if(bmsgtopost.msgtype == 4){
				fileurl = ((ChatFileMsg) bmsgtopost).fileurl;
			}else if(bmsgtopost.msgtype == 8){
				fileurl = ((ChatVideoMsg)bmsgtopost).videourl;
			}

			// 步骤3：如果已有url，直接加入发送队列
			if (fileurl != null) {
				// Without a URL the message is only saved and shown with status 0; onPostFileACK
				// queues it once the upload finishes.
				sendMessageByQueueList(bmsgtopost, 3);
			}

			// 步骤4：存储到数据库
			saveMsgToDB(bmsgtopost, 3);
			
			// 程序崩溃后的图片消息标记为自动重发
			if(bmsgtopost.msgtype == 2 ){
				// The crash flag is consumed by the first picture message after a crash, which is
				// marked for automatic resend.
				if(GlobalParam.getInstance().isCrashed){
					GlobalParam.getInstance().isCrashed = false;
					bmsgtopost.isAutoReSend = true;
					bmsgtopost.sendstatus = 0;
				}
			}
			
			_chatsession.notifyChatMessage2UI(null, bmsgtopost, 1);

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * 上传文件完成后的回调
	 * @param success
	 * @param bmsg void
	 */
	public void onPostFileACK(boolean success, BaseMessage bmsg) {

		try {

			if (bmsg == null || bmsg.msgid == null) {
				return;
			}

			// 消息已经发出去，不需要再次处理
			if (_needSendMsgMap.containsKey(bmsg.msgid) && bmsg.sendstatus == 2) {
				return;
			}

			bmsg.sendstatus = 0;

			boolean postsuccesss = true;

			// Upload result comes from whether the expected URL fields are filled.
			if (bmsg.msgtype == 2 && ((ChatPictureMsg) bmsg).picturethumb == null) {
				postsuccesss = false;
			}

			if (bmsg.msgtype == 6 && ((ChatVoiceMsg) bmsg).voiceurl == null) {
				postsuccesss = false;
			}
			if(bmsg.msgtype == 8){
				 String videourl = ((ChatVideoMsg)bmsg).videourl;
				 String pictureurl = ((ChatVideoMsg)bmsg).pictureurl;
				// For upload return type "2" the callback never queues: a picture URL without a
				// video URL is saved as progress, and the message keeps status 0.
				if("2".equals(((ChatVideoMsg)bmsg).uploadreturntype)){
					if(pictureurl!=null && videourl == null){
						saveMsgToDB(bmsg, 8);
					}
					return;
				}else{
					// Otherwise a video needs both the video and the picture URL.
					if(videourl == null || pictureurl == null){
						postsuccesss = false;
					}
				}
			}
			if (bmsg.msgtype == 4 && ((ChatFileMsg) bmsg).fileurl == null) {
				postsuccesss = false;
			}
			NtLog.i_logic(new String[]{"上传文件    result = "+postsuccesss});
			if (postsuccesss) {
				sendMessageByQueueList(bmsg, 4);
			} else {
				// A failed upload is never queued; it is shown and saved as failed.
				bmsg.sendstatus = 3;
				_chatsession.notifyChatMessage2UI(null, bmsg, 1);
				saveMsgToDB(bmsg, 4);
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Set when the queue holds two or more messages so run() sends them in a burst instead of one
	 * by one.
	 */
	private boolean isToSendQueueListFast = false;

	/**
	 * 将消息放入发送队列，准备开始发送<br>
	 * @param bmsg<br>
	 */
	private void sendMessageByQueueList(BaseMessage bmsg, int position) {

		try {
			// A msgid already pending is not added again, but it can still be published directly
			// below.
			if (!_needSendMsgMap.containsKey(bmsg.msgid)) {
				_needSendMsgMap.put(bmsg.msgid, bmsg);

				if (bmsg.msgtype == 533) {
					// 预测消息直接发送
					sendMsgByMqtt(bmsg, 1);
					return;
				}
				if (bmsg.msgtype == 5) {
					// 操作类型消息需插入消息到队列的最前面优先发送
					_needSendMsgList.add(0, bmsg);
				}else{
					_needSendMsgList.add(bmsg);
				}
			}

			// 队列中有多条消息时，由run()中的快速发送处理
			if(_needSendMsgList.size() >= 2) {
				isToSendQueueListFast = true;
				return;
			}
			isToSendQueueListFast = false;
			sendMsgByMqtt(bmsg, 2);

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * 根据msgid（唯一标识）处理发送ACK，修改消息状态
	 * @param success
	 * @param msgid
	 * @param msgtype
	 * @param msgsubtype void
	 */
	public void onSendMessageACK(boolean success, String msgid, String msgtype, String msgsubtype) {

		try {

			if (msgid == null || msgid.trim().length() == 0) {
				return;
			}
			// An ACK for an unknown msgid, or a failed ACK, changes nothing; the message stays
			// queued for run()'s retry and limit checks.
			BaseMessage sentMsg = _needSendMsgMap.get(msgid);
			if (sentMsg != null && success) {
				sentMsg.sendstatus = 2;
				removeMessage(_needSendMsgList, _needSendMsgMap, sentMsg, 0);
				_chatsession.notifyChatMessage2UI(null, sentMsg, 1);
				saveMsgToDB(sentMsg, 5);
			} 

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	private void outputMsgList2UI() {
		// The history list is pushed once per entry into the chat window, once it is loaded; the
		// pending user change is announced before it and then cleared.
		if (_chatsession.justComingInChatWindow && localmsglistLoaded) {
			_chatsession.justComingInChatWindow = false;
			if (_chatsession.chatKefuUser != null) {
				_chatsession.notifyUserChanged2UI(_chatsession.chatKefuUser, 1, false, 7);
				_chatsession.chatKefuUser = null;
			}
			_chatsession.notifyChatMessage2UI(localmsglist, null, 0);
		}

	}

	@Override
	public void run() {

		try {
			// 将本地库内消息显示在界面上
			NtLog.i_ui(new String[]{"XPush.notifysettingid==00011"});
			outputMsgList2UI();
			if (_chatsession == null) {
				return;
			}
			// 没有需要发送的消息，也不用检查是否有发送失败或超时的内容
			if (_needSendMsgList.size() <= 0) {
				return;
			}

			NtLog.i_logic(new String[]{"消息队列      size = "+_needSendMsgList.size()});
			// 队列中有多条消息时，一次最多快速发送5条
			if(isToSendQueueListFast){
				int msgsendcount = 0;
				for (BaseMessage msg :_needSendMsgList) {
					if(msg==null){
						continue;
					}
					sendMsgByMqtt(msg, 3);
					msgsendcount++;
					if(msgsendcount == 5){
						break;
					}
				}
				isToSendQueueListFast = false;
			}

			// 将发送成功、发送失败、继续发送三种找出来
			Map<String,BaseMessage> successmsgs = new HashMap<String,BaseMessage>();
			Map<String, BaseMessage> failedmsgs = new HashMap<String, BaseMessage>();
			long now = System.currentTimeMillis();

			for (BaseMessage msg :_needSendMsgList) {

				if(msg==null){
					continue;
				}
				// 发送成功
				if (msg.sendstatus == 2) {
					successmsgs.put(msg.msgid, msg);
					continue;
				}

				// 已重试，发送失败
				if (msg.sendcount >= 5) {
					msg.sendstatus = 3;
					failedmsgs.put(msg.msgid, msg);
					NtLog.e_logic(new String[]{"消息发送失败    msgid="+msg.msgid});
					continue;
				}

				// 发送超时
				if (now - msg.lastsendtime > 5000) {
					NtLog.e_logic(new String[]{"消息发送失败    msgid="+msg.msgid});
					sendMsgByMqtt(msg, 4);
					break;
				}
			}

			if (successmsgs.size() <= 0 && failedmsgs.size() <= 0) {
				return;
			}

			// 将发送成功和失败的消息从发送队列中移除，并通知UI
			for (BaseMessage bmsg : successmsgs.values() ) {
				if(bmsg==null){
					continue;
				}
				removeMessage(_needSendMsgList, _needSendMsgMap, bmsg, 1);
				_chatsession.notifyChatMessage2UI(null, bmsg, 1);
			}

			for (BaseMessage bmsg : failedmsgs.values()) {
				if(bmsg==null){
					continue;
				}
				removeMessage(_needSendMsgList, _needSendMsgMap, bmsg, 2);
				_chatsession.notifyChatMessage2UI(null, bmsg, 1);
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * 发送消息给服务端<br>
	 * @param bmsg
	 * @param position<br>
	 */
	private void sendMsgByMqtt(BaseMessage bmsg, int position) {
		// Counted and timestamped before the session check, so attempts made without clientid or
		// sessionid still count toward the five-attempt limit and restart the timeout.
		bmsg.sendcount++;
		bmsg.lastsendtime = System.currentTimeMillis();
		if (_chatsession.getChatScene().clientid == null || _chatsession.getChatScene().sessionid == null) {
			return;
		}
		bmsg.sendstatus = 1;

		if (bmsg.msgtype == 1) {
			// & is escaped first so the entities produced for < and > are not escaped again; e.g.
			// a<b&c becomes a&lt;b&amp;c.
			bmsg.textmsg = bmsg.textmsg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		if (bmsg.msgtype == 5) {
			ChatSystemMsg chatSystemMsg = (ChatSystemMsg) bmsg;
			// Subtype 55 builds the product link from the settingid and manage server before the
			// XML is generated.
			if (bmsg.msgsubtype == 55) {
				chatSystemMsg.itemProductURL = chatSystemMsg.createItemProductInfo(_chatsession.getSettingid(), _chatsession.getServersURL()._manageserver, chatSystemMsg.itemparam);
			}
		}

		String msgxml = TChatCommandString.getMsgXml(GlobalParam.getInstance()._appContext, bmsg);
		String remoteSendMessageStr = null;
		if (bmsg.msgtype == 533) {
			remoteSendMessageStr = TChatCommandString.command_remoteSendPredictMessage(_chatsession.getChatScene().sessionid, GlobalParam.getInstance()._uid, bmsg.textmsg);
		} else if (bmsg.msgsubtype == 56) {
			// Subtypes 56 and 51 are published only while _remark_msgid is set and clear it, so
			// each setting yields one publish; otherwise the message stays queued until five
			// attempts fail it.
			if (_chatsession._remark_msgid == null) {
				return;
			}
			_chatsession._remark_msgid = null;
			remoteSendMessageStr = TChatCommandString.command_notifyTransferAction(((ChatSystemMsg) bmsg).invitation_type, GlobalParam.getInstance()._uid, GlobalParam.getInstance()._clientid, ((ChatSystemMsg) bmsg).invitation_action, GlobalParam.getInstance()._transferActionData.sessionid, ((ChatSystemMsg) bmsg).invitation_srcUid, "", "");
		} else if (bmsg.msgsubtype == 51) {
			if (_chatsession._remark_msgid == null) {
				return;
			}
			_chatsession._remark_msgid = null;
			remoteSendMessageStr = TChatCommandString.command_remoteRequestEvaluteMessage(_chatsession.getChatScene().clientid, _chatsession.getChatScene().sessionid, GlobalParam.getInstance()._uid, GlobalParam.getInstance()._uname);
		} else if (bmsg.msgsubtype == 513) {
			remoteSendMessageStr = TChatCommandString.command_remoteRequestUserManager(GlobalParam.getInstance()._uid, GlobalParam.getInstance()._clientid, ((ChatSystemMsg) bmsg).usermanagerAction, _chatsession.getSettingid());
		} else {
			remoteSendMessageStr = TChatCommandString.command_remoteSendMessage(GlobalParam.getInstance()._uid, _chatsession.getChatScene().clientid, _chatsession.getChatScene().sessionid, msgxml, System.currentTimeMillis());
		}
		// Success is reported later through onSendMessageACK, which looks the msgid up in the
		// pending map.
		_chatsession.publishVisitorMSGWithACK(remoteSendMessageStr);
		
         // Undo the escaping after publishing so the stored and displayed text keeps the original
         // characters; without this, every resend would escape the text again, turning & into
         // &amp;amp;.
         if(bmsg.msgtype == 1){
        	 bmsg.textmsg = bmsg.textmsg.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
         }

	}

}
