package com.bellatro.bnote.net.response;

/**
 * A server reply: ret 1 success, 0 failure, 2 signed out (the token is no longer valid); msg
 * says what happened.
 */
public class HttpResponseBaseInfo {

	private int ret;
	private String msg;

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isSuccess() {
		return ret == 1;
	}

	@Override
	public String toString() {
		return "ret=" + ret + ", msg=" + msg;
	}
}
