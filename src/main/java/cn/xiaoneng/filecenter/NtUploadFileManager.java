/*
 * Uploads a local picture, voice or video file to the file server and returns the response body
 * the HTTP helper hands back. Each call sends the file under the form field "file" with a fixed
 * path parameter. It posts to the file_server base that NServersManager gives for the media kind,
 * plus a kind-specific path, and takes the value stored under "10" in the returned map. Empty
 * paths, existing empty files, the FILE type and exceptions during the post all yield null.
 */
package cn.xiaoneng.filecenter;

import android.text.TextUtils;

import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.network.utils.NLogger.NLogger;
import cn.xiaoneng.servercenter.NServersManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件上传的工具
 *
 */
public class NtUploadFileManager {

	/**
	 * 单利的上传文件管理
	 */
	private static NtUploadFileManager manager = null;

	/**
	 * 获取管理类的实例
	 */
	public static NtUploadFileManager getInstance() {
		// Lazily creates the single instance without any locking.
		if (manager == null) {
			manager = new NtUploadFileManager();
		}
		return manager;
	}

	public enum FileType {
		/**
		 * 图片
		 */
		PICTURE,
		/**
		 * 语音
		 */
		VOICE,
		/**
		 * 视频
		 */
		VEDIO,
		/**
		 * 文件
		 */
		FILE
	}

	/**
	 * 上传文件，返回文件服务器返回的数据
	 * 
	 * @param url
	 *            : 需要上传文件或者图片的地址
	 * @param type
	 *            : 判定为何种文件
	 */
	public String upLoadFile(String url, FileType type) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		File mFile = new File(url);
		// A path to a file that does not exist is not rejected here; only an existing zero-length
		// file returns null early.
		if (mFile.exists()) {
			if (mFile.length() <= 0) {
				return null;
			}
		}
		Map<String, File> mMap = new HashMap<String, File>();
		Map<String, String> params = new HashMap<String, String>();
		mMap.put("file", mFile);
		params.put("path", "/guest");
		String newsMsg = null;
		String requestUrl;
		Map<String, String> doPostFile;
		// FILE and default leave newsMsg null, so only the three media kinds upload anything.
		switch (type) {
		case FILE:

			break;
		case PICTURE:
			requestUrl = "/file/image";
			// The server lookup sits outside the try, so a failure there propagates to the caller
			// instead of returning null.
			String picture_url = NServersManager.getInstance().getServer("图片").get("file_server") + requestUrl;

			try {
				doPostFile = NHttpUitls.getInstance().doPostFile(picture_url, mMap, params);
				NLogger.t("图片").i("文件服务器上传地址： %s", picture_url);
				NLogger.t("图片").i("文件服务器返回的数据： %s", doPostFile);
				newsMsg = doPostFile.get("10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case VEDIO:
			// The query string is part of the path, so the full address is the file_server base
			// followed by /file/smallVideo?terminal=android.
			requestUrl = "/file/smallVideo?terminal=android";
			String video_url = NServersManager.getInstance().getServer("视频").get("file_server") + requestUrl;
			try {
				mMap.put("file", mFile);
				params.put("path", "/guest");
				doPostFile = NHttpUitls.getInstance().doPostFile(video_url, mMap, params);
				NLogger.t("图片").i("文件服务器上传地址： %s", video_url);
				NLogger.t("视频").i("文件服务器返回的数据： %s", doPostFile);
				newsMsg = doPostFile.get("10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case VOICE:
			requestUrl = "/file/voice";
			String voice_url = NServersManager.getInstance().getServer("语音").get("file_server") + requestUrl;
			try {
				doPostFile = NHttpUitls.getInstance().doPostFile(voice_url, mMap, params);
				NLogger.t("图片").i("文件服务器上传地址： %s", voice_url);
				NLogger.t("语音").i("文件服务器返回的数据： %s", doPostFile);
				newsMsg = doPostFile.get("10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return newsMsg;
	}
}
