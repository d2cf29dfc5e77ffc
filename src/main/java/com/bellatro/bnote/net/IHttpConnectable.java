package com.bellatro.bnote.net;

import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.IHttpResponseHandle;

/**
 * 定义HTTP连接协议的接口IHttpConnectable<br>
 * 类描述：定义http通信的基本标准<br>
 */

public interface IHttpConnectable {

	/**
	 * 向服务器发出POST请求的接口 <br/>
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public void post(String url, JTHttpRequestParams params, IHttpResponseHandle responseHandler);

	/**
	 * 向服务器发出GET请求的接口 <br/>
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public void get(String url, JTHttpRequestParams params, IHttpResponseHandle responseHandler);

	/**
	 * 向服务器发出DELETE请求的接口 <br/>
	 * 
	 * @param url
	 * @param responseHandler
	 */
	public void delete(String url, IHttpResponseHandle responseHandler);

	/**
	 * 向服务器发出PUT请求的接口 <br/>
	 * 
	 * @param url
	 * @param params
	 * @param resonseHandler
	 */
	public void put(String url, JTHttpRequestParams params, IHttpResponseHandle resonseHandler);

}
