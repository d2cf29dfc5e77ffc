/*
 * Uploads a card photo for recognition. The image bytes are Base64-encoded into the "file"
 * parameter beside fixed scanType, fileType and isMine values, then posted to the card-upload path
 * through RestClient, and the reply goes to the given handler.
 */
package com.bellatro.bnote.service;

import android.util.Base64;

import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.util.RestClient;

import java.io.UnsupportedEncodingException;

/**
 * @category 定义网络请求服务
 */
public class RestService {

	/**
	 * 上传名片
	 */
	public static void doCardUpload(JTHttpProxy proxy, byte[] imgBytes, IHttpResponseHandle iHandle) {
		JTHttpRequestParams params = new JTHttpRequestParams();
		params.put("scanType", "0");

		params.put("fileType", "jpg");
		params.put("isMine", "0");
		try {
			String imgBase64 = new String(Base64.encode(imgBytes, Base64.DEFAULT), "utf-8");
			params.put("file", imgBase64);
		} catch (UnsupportedEncodingException ignore) {
		}
		String url = "/ocr/cardUpload.do";
		RestClient.post(proxy, url, params, iHandle);
	}

}
