/*
 * Sends a name card to the server as one POST request containing the card's picture file when it
 * has one, the card fields as JSON data, and the account token. The constructor looks up the
 * Account once, and each send reads the token from that object. getParamsData maps NameCard fields
 * to the server's key names. The caller supplies the proxy, response handler and target URL, so
 * the same method serves whichever endpoint it is given.
 */
package com.bellatro.bnote.namecard.bl;

import android.content.Context;
import android.text.TextUtils;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.util.PhotoPathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 名片Business Logical类，封装名片处理共用非UI层面代码
 */
public class BizCardBL {

    private static final String TAG = BizCardBL.class.getSimpleName();
    
    /**
     * Account looked up in the constructor; its token is read on every send.
     */
    private Account mAccount;
    
    public BizCardBL(final Context context){
        mAccount = Account.getAccount(context);
    }
    
    /**
     * 调用http向云端发送名片信息（包括名片图片）
     * @param nameCard
     * @param httpProxy
     * @param handler
     * @param callbackUrl
     */
    public void saveBizCard2Cloud(NameCard nameCard ,JTHttpProxy httpProxy,IHttpResponseHandle handler,String callbackUrl){
        JTHttpRequestParams params = new JTHttpRequestParams();
        // The picture part is added only when cardPic is non-empty; the file path comes from
        // PhotoPathUtil and is not checked for existence here.
        if (!TextUtils.isEmpty(nameCard.cardPic)) {
            File cardFile = PhotoPathUtil.getPhotoFullName(nameCard.cardPic);
            params.put("card", cardFile);
        }
        // The field map is passed to putJsonData under the name "data", next to the optional
        // "card" file and the "token".
        params.putJsonData("data", getParamsData(nameCard));
        params.put("token", mAccount.getToken());
        // The request is handed to the proxy, and the outcome reaches the caller's handler rather
        // than this method.
        httpProxy.post(callbackUrl, params, handler);
    }
    
    /**
     * Builds a flat string map whose keys differ from the field names, for example chineseName
     * becomes chName and id becomes appid; fields that are null are put as null values.
     */
    private  Map<String, String> getParamsData(NameCard nameCard) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", nameCard.uid);
        params.put("appid", nameCard.id);
        params.put("chName", nameCard.chineseName);
        params.put("enName", nameCard.englishName);
        params.put("cardUrl", nameCard.cardPic);
        params.put("birthday", nameCard.birthday);
        params.put("email1", nameCard.emailAddress);
        params.put("email2", nameCard.email2nd);
        params.put("email3", nameCard.email3rd);
        params.put("company", nameCard.company);
        params.put("department", nameCard.department);
        params.put("job", nameCard.job);
        params.put("mobilephone", nameCard.mobilePhone);
        params.put("homephone", nameCard.homePhone);
        params.put("officephone", nameCard.officePhone);
        params.put("fax", nameCard.faxPhone);
        params.put("officephone", nameCard.officePhone);
        params.put("otherPhone1st", nameCard.otherPhone1st);
        params.put("otherPhone2nd", nameCard.otherPhone2nd);
        params.put("otherPhone3rd", nameCard.otherPhone3rd);
        params.put("companyAddress", nameCard.companyAddress);
        params.put("homePage", nameCard.homePage);
        // Both timestamps are converted to text with StringBuilder.append, so each is sent in its
        // string form.
        params.put("createtime", new StringBuilder().append(nameCard.createTime).toString());
        params.put("updatetime", new StringBuilder().append(nameCard.updateTime).toString());
        return params;
    }
    
}
