package com.bellatro.bnote.net;

import com.bellatro.bnote.net.response.HttpResponseBaseInfo;

import org.apache.http.Header;

/**
 * 网络请求结果的回调接口，实现此接口的实体将会在HTTP请求结果返回后对结果进行分析
 *
 */
public interface OnHttpCallback {
	// 在URL基础上添加的入口指引常量
	/**
	 * 通用接口的入口地址
	 */
	String INTERFACE_OUTSIDE = "/outside/v1";
	/**
	 * 注册功能接口根目录
	 */
	String INTERFACE_REGISTER = INTERFACE_OUTSIDE + "/register";
	/**
	 * 找回密码接口根目录
	 */
	String INTERFACE_FIND_PASSWORD = INTERFACE_OUTSIDE + "/findpasswd";

	/**
	 * 登录
	 */
	String HTTP_INTERFACE_LOGIN = INTERFACE_OUTSIDE + "/login/common";
	/**
	 * 退出
	 */
	String HTTP_INTERFACE_LOGOUT = "/user/logout";
	/**
	 * 注册获取验证码
	 */
	String HTTP_INTERFACE_REGISTER_GETTOKEN = INTERFACE_REGISTER + "/apply";
	/**
	 * 注册
	 */
	String HTTP_INTERFACE_REGISTER_CONFIRM = INTERFACE_REGISTER + "/confirm";
	/**
	 * 找回密码获取验证码
	 */
	String HTTP_INTERFACE_FINDPWD_GETTOKEN = INTERFACE_FIND_PASSWORD + "/apply";
	/**
	 * 找回密码
	 */
	String HTTP_INTERFACE_FINDPWD_CONFIRM = INTERFACE_FIND_PASSWORD + "/confirm";

	/**
	 * JPush上传接口
	 */
	String HTTP_INTERFACE_REGISTER_JPUSH = "/user/registerMessage";

	/**
	 * 批量保存
	 */
	String HTTP_INTERFACE_BIZ_SAVE = "/business/save";
	/**
	 * 批量删除
	 */
	String HTTP_INTERFACE_BIZ_DELETE = "/business/delete";
	/**
	 * 上传接口
	 */
	String HTTP_INTERFACE_BIZ_UPLOAD = "/business/upload";
	/**
	 * 下载接口
	 */
	String HTTP_INTERFACE_BIZ_DOWNLOAD = "/business/download";
	/**
	 * 更新接口
	 */
	String HTTP_INTERFACE_BIZ_UPDATE = "/business/update";

	/**
	 * 批量保存
	 */
	String HTTP_INTERFACE_CUSTOMER_SAVE = "/customer/save";
	/**
	 * 批量删除
	 */
	String HTTP_INTERFACE_CUSTOMER_DELETE = "/customer/delete";
	/**
	 * 上传接口
	 */
	String HTTP_INTERFACE_CUSTOMER_UPLOAD = "/customer/upload";
	/**
	 * 下载接口
	 */
	String HTTP_INTERFACE_CUSTOMER_DOWNLOAD = "/customer/download";
	/**
	 * 更新接口
	 */
	String HTTP_INTERFACE_CUSTOMER_UPDATE = "/customer/update";
	/**
	 * 上传图片接口
	 */
	String HTTP_INTERFACE_CUSTOMER_UPLOAD_IMG = "/customer/upload/imgFile";

	/**
	 * 更新状态接口
	 */
	String HTTP_INTERFACE_BIZ_STATE_UPDATE = "/bizstate/update";
	/**
	 * 查看状态接口
	 */
	String HTTP_INTERFACE_BIZ_STATE_CHECKOUT = "/bizstate/checkout";

    /**
     * 名片保存
     */
    String HTTP_INTERFACE_BUSINESS_CARD_SAVE = "/busCard/save";
    /**
     * 名片编辑
     */
    String HTTP_INTERFACE_BUSINESS_CARD_UPDATE = "/busCard/update";
	/**
	 * 名片删除
	 */
	String HTTP_INTERFACE_BUSINESS_CARD_DELETE = "/busCard/delete";
    /**
     * 名片上传
     */
    String HTTP_INTERFACE_BUSINESS_CARD_UPLOAD = "/busCard/upload";
    /**
     * 名片下载
     */
    String HTTP_INTERFACE_BUSINESS_CARD_DOWNLOAD = "/busCard/download";

    /**
     * 收藏保存
     */
    String HTTP_INTERFACE_CHECKIN_SAVE = "/checkIn/saveCheckIn";
	/**
	 * 收藏上传
	 */
	String HTTP_INTERFACE_CHECKIN_UPLOAD = "/checkIn/upload";
	/**
	 * 收藏下载
	 */
	String HTTP_INTERFACE_CHECKIN_DOWNLOAD = "/checkIn/download";

	/**
	 * 服务器请求成功时回调的方法
	 * 
	 * @param whichRequest 一般为请求完成后请求接口的常量值
	 * @param statusCode
	 * @param headers
	 * @param responseContent
	 */
	void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent);

	/**
	 * 服务器请求失败时回调的方法
	 * 
	 * @param whichRequest 一般为请求完成后请求接口的常量值
	 * @param statusCode
	 * @param headers
	 * @param error
	 * @param responseContent
	 */
	void onHttpFailtrue(int whichRequest, int statusCode, Header[] headers, Throwable error,
						HttpResponseBaseInfo responseContent);

	/**
	 * 获取请求的标识
	 */
	int getWhichRequest();

	/**
	 * 请求完成调用的方法
	 * 
	 * @param whichRequest
	 */
	void onFinish(int whichRequest);

}
