/*
 * Receives callbacks from the WeChat SDK and turns share results into app state. Both onCreate and
 * onNewIntent hand the launching intent to the SDK object, which calls back onReq or onResp on
 * this activity. onResp picks a toast message from the result code, updates the shared KiwiManager
 * share state, broadcasts the outcome and closes the activity. A separate private routine chains
 * two GET requests. The first swaps an authorization code for an access token and openid, and the
 * second uses those to fetch the user's profile.
 */
package cn.teltelix.calendar.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.teltelix.calendar.R;

import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Created in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run
	 * first.
	 */
	private IWXAPI api;
	/**
	 * Written on the handler thread once the token response arrives, then read to build the
	 * user-info URL.
	 */
	private String acessToken;
	private String openID;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this newest intent
		// instead of the one that first launched the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	
	private void handleIntent(Intent intent) {
		// Rebuilds the authorization response from the intent extras; its code field becomes the
		// query value of the token request.
		SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
		LogUtils.d("ddddddddd code:%s errcode:%s openid:%s state:%s url:%s",resp.code,resp.errCode,resp.openId,resp.state,resp.url);
		//利用code获取token
		String url1 = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=";
		String url2 = "&grant_type=authorization_code";
		
		try 
		{
			// Formatting with %s turns a null code into the text "null" instead of throwing.
			String code = String.format("%s", resp.code);
			// The URL is url1 + code + url2, so the code sits between "code=" and
			// "&grant_type=authorization_code".
			UrlRequest r = new UrlRequest(new URL(url1+code+url2));
			r.setRequestMethod("GET");
		    r.setDelegate(new UrlRequest.RequestDelegate() {
				@Override
				public void requestFailed(@CheckForNull final UrlRequest failRequest, int statusCode) {
					// A failed token request only posts an empty task, so no state changes and no
					// second request is made.
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
					
				@Override
				public void requestFinished(@CheckForNull final UrlRequest finishedRequest) {
					// Absent data decodes to an empty string, and any field missing from the JSON
					// reads as null.
					final String content = LangUtils.utf8String(finishedRequest.getData(), "");
					JSONObject dict = WebUtils.parseJsonObject(content);
					final String acess = WebUtils.getJsonString(dict, "access_token", null);
					final String expires_in = WebUtils.getJsonString(dict, "expires_in", null);
					final String openid = WebUtils.getJsonString(dict, "openid", null);
					final String scope = WebUtils.getJsonString(dict, "scope", null);
					//第二次请求，利用token和openid获取用户信息
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							LogUtils.d("ddddddddd   "
									+ "expires_in:%s   openid:%s  scope:%s", expires_in,openid,scope);
							// The fields must be set before the next line, because the user-info
							// URL is formatted from them rather than from the local variables.
							WXEntryActivity.this.acessToken = acess;
							WXEntryActivity.this.openID = openid;
							
							try {
								// A null token or openid is formatted into the query as the text
								// "null".
								UrlRequest r = new UrlRequest(new URL(String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",WXEntryActivity.this.acessToken,WXEntryActivity.this.openID)));
								r.setRequestMethod("GET");
							    r.setDelegate(new UrlRequest.RequestDelegate() {
									@Override
									public void requestFailed(@CheckForNull final UrlRequest failRequest, int statusCode) {
										ViewUtils.runInHandlerThread(new Runnable() {
											@Override
											public void run() {
											}
										});
									}
										
									@Override
									public void requestFinished(@CheckForNull final UrlRequest finishedRequest) {
										// The profile values are only logged; of this response,
										// only the token and openid are kept, and they are
										// reassigned below.
										final String content = LangUtils.utf8String(finishedRequest.getData(), "");
										JSONObject dict = WebUtils.parseJsonObject(content);
										final String nickname = WebUtils.getJsonString(dict, "nickname", null);
										final String sex = WebUtils.getJsonString(dict, "sex", null);
										final String province = WebUtils.getJsonString(dict, "province", null);
										final String city = WebUtils.getJsonString(dict, "city", null);
										final String country = WebUtils.getJsonString(dict, "country", null);
										final String headimgurl = WebUtils.getJsonString(dict, "headimgurl", null);
										final String privilege = WebUtils.getJsonString(dict, "privilege", null);
										final String unionid = WebUtils.getJsonString(dict, "unionid", null);
										ViewUtils.runInHandlerThread(new Runnable() {
											@Override
											public void run() {
												LogUtils.d("ddddddddd  nickname:%s  sex:%s  province:%s  city:%s"
														+ "  country:%s  headimgurl:%s   privilege:%s  unionid:%s",
														nickname,sex,province,city,country,headimgurl,privilege,unionid);
												WXEntryActivity.this.acessToken = acess;
												WXEntryActivity.this.openID = openid;
											}
										});
									}
								});
								r.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
				}
			});
			// Any exception raised while building or starting the first request is caught and
			// dropped silently.
			r.start();
		} catch (Exception e1) {

		}
	}

	@Override
	public void onReq(BaseReq req) {
		// Incoming requests from WeChat fall through to the default branch and are ignored.
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Holds a string resource id, and every branch below overwrites it before the toast is
		// shown.
		int result = 0;
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = R.string.send_done;
            // Share bookkeeping runs only when a share manager exists. Parameters are uploaded
            // only for a pending share event, and raising is enabled only for a pending pet.
            if (KiwiManager.shareManager != null)
            {
	            if (KiwiManager.shareManager.getShareEvent() != null)
	            {
	            	KiwiManager.shareManager.uploadParameters();
	            }
	            if (KiwiManager.shareManager.getSharePet() != null) {
	            	KiwiManager.shareManager.setCanRaise(true);
	            }
            }
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = R.string.send_canceled;
            // A cancelled share disables raising and drops the pending pet. Denied, failed and
            // unknown codes all show send_failed and leave the share state unchanged.
            if (KiwiManager.shareManager != null && KiwiManager.shareManager.getSharePet() != null) {
            	KiwiManager.shareManager.setCanRaise(false);
            	KiwiManager.shareManager.clearSharePet();
            }
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
        	result = R.string.send_failed;
        	break;
        case BaseResp.ErrCode.ERR_SENT_FAILED:
            result = R.string.send_failed;
            break;
        default:
            result = R.string.send_failed;
            break;
        }

        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		LogUtils.d("dddddddddddd resp openId:%s transaction:%s",resp.openId,resp.transaction);
		// Listeners get 1 only for ERR_OK. For example, a user cancel yields 0.
		KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWXResult, resp.errCode == BaseResp.ErrCode.ERR_OK ? 1 : 0);
        // Each response closes the activity, so it never stays on screen after WeChat returns.
        this.finish();
	}
}
