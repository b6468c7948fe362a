/*
 * Shows the web page named by the "url" intent extra in a full-screen WebView and exposes a
 * JavaScript bridge named "kiwi" to it. The bridge gives page script an install source and a
 * device string, and can open a dialog that shares a link to WeChat. Sharing registers this
 * activity with KiwiManager, whose WeChat result callback is passed back into the page as
 * afterShare(result). mPageUrl follows each page start, so the bridge's host check compares the
 * page now showing against the host of the opening URL.
 */
package com.draviria.award;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.teltelix.calendar.R;

import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class AwardWebActvity extends BaseActivity implements KiwiManager.KiwiDataNotifyListener {
	private WebView mWebView;
	private String mUrl;
	/** The page the web view shows or loads now, set on the main thread and read by the bridge. */
	private volatile String mPageUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If this extra is null or empty, initWebView loads nothing and the view stays blank.
		mUrl = getIntent().getStringExtra("url");
		mWebView = new WebView(this);
		setContentView(mWebView);
		initWebView();
	}
	
	@Override
	protected void onPause() {
		dismissPd();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		KiwiManager.removeNotifyListener(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rel = false;
		// Back first walks the WebView's history and only leaves the activity when there is no
		// earlier page.
		if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			rel = true;
		} else {
			rel = super.onKeyDown(keyCode, event);
		}
		
		return rel;
	}
	
	@Override
	public void notify(KiwiManager.KiwiDataNotifyType type, Object... args) {
		if(type == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWXResult) {
			if(args != null && args.length > 0) {
				// The first argument is cast straight to Integer; with no arguments nothing
				// reaches the page.
				final int rel = (Integer)args[0];
				// The callback may arrive off the main thread, and WebView calls must run on it. A
				// result of 0 becomes loadUrl("javascript:afterShare(0)").
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl(LangUtils.format("javascript:afterShare(%s)", rel));
					}
				});
				LogUtils.d("wx shared result = %s", rel);
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.addJavascriptInterface(new KiwiJavaScript(), "kiwi");
		if(LangUtils.isNotEmpty(mUrl)) {
			// Set before loadUrl so bridge calls made during the first load already have a page
			// URL to compare.
			mPageUrl = mUrl;
			mWebView.loadUrl(mUrl);
		}
		
	}
	
	/** The bridge serves only pages of the host that this screen was opened with. */
	private boolean isOpenedHost() {
		// False until a page URL exists. For example, an opening URL on host a.example and a page
		// on A.EXAMPLE/other match, because case is ignored and only the host is compared.
		return mPageUrl != null && Uri.parse(mUrl).getHost().equalsIgnoreCase(Uri.parse(mPageUrl).getHost());
	}
	
	public class KiwiJavaScript {
		public static final String APP_ID = "YOUR_WECHAT_APP_ID";
		public static final String APP_SECRET = "YOUR_WX_APP_SECRET";
		private IWXAPI wxApi;
		@JavascriptInterface
		public String source(){
			return SysUtils.SOURCE;
		}
		
		@JavascriptInterface
		public String device(){
			if(!isOpenedHost()) {
				return null;
			}
			// Three system identifiers joined with underscores into one string.
			return SysUtils.ANDROID_ID+"_"+SysUtils.TELE_DEVICE_ID+"_"+SysUtils.WIFI_MAC;
		}
		
		@JavascriptInterface
		public void shareToWX(final String url) {
			if(!isOpenedHost()) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showShareDialog(url);
				}
			});
		}

		private void showShareDialog(final String url) {
			if(LangUtils.isEmpty(url)) {
				ViewUtils.showToast(getString(R.string.send_failed), 1);
				return;
			}
			// Created and registered on the first share, then reused for later shares on this
			// bridge.
			if(wxApi == null) {
				wxApi = WXAPIFactory.createWXAPI(AwardWebActvity.this, APP_ID);
				wxApi.registerApp(APP_ID);
			}
			boolean installed = wxApi.isWXAppInstalled();
			if(!installed) {
				Toast.makeText(AwardWebActvity.this, getString(R.string.warning_for_no_weixin), Toast.LENGTH_LONG).show();
				return;
			} 
			final AlertDialog dlg = new AlertDialog.Builder(AwardWebActvity.this).create();
			dlg.show();
			
			dlg.setCanceledOnTouchOutside(true);
			int left = SysUtils.WIDTH;
			Window window = dlg.getWindow();
			// Content is set after show() so the AlertDialog's own layout does not replace it.
			window.setContentView(R.layout.share_event);
			int height = SysUtils.HEIGHT;
			// The dialog takes the screen size only when both values are positive; otherwise it
			// keeps its default size.
			if(height > 0 && left > 0) {
				dlg.getWindow().setLayout(left, height);
			}
			window.setGravity(Gravity.CENTER);
			LinearLayout linearLayoutShareLayout = (LinearLayout) window.findViewById(R.id.linearLayout_share);
			LinearLayout linearLayoutShareToFriend = (LinearLayout) window.findViewById(R.id.linearLayout_friend);
			LinearLayout linearLayoutShareToALL = (LinearLayout) window.findViewById(R.id.linearLayout_all);
			// The friend row shares with flag 0 and the "all" row with flag 1; either closes the
			// dialog afterwards.
			linearLayoutShareToFriend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					share(0, url);
					MobclickAgent.onEvent(AwardWebActvity.this, "share_wechat_friends_click");
					dlg.cancel();
				}


			});
			linearLayoutShareToALL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					share(1, url);
					MobclickAgent.onEvent(AwardWebActvity.this, "share_wechat_moments_click");
					dlg.cancel();
				}
	
			});
			linearLayoutShareLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			
			});
		}
		
		private void share(int flag, String url) {
			// The listener is registered before sending so the result callback can reach notify();
			// it is removed only in onDestroy.
			KiwiManager.addNotifyListener(AwardWebActvity.this);
			WXWebpageObject webpage = new WXWebpageObject();
		    webpage.webpageUrl = url;
		    WXMediaMessage msg = new WXMediaMessage(webpage);
		    msg.title = getString("xiaomi".equals(SysUtils.SOURCE) ? R.string.award_share_title_xiaomi : 
		    	R.string.award_share_title_wandoujia);
		    msg.description = getString(R.string.award_share_desc);
		    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.award_share_icon);
		    msg.setThumbImage(thumb);
			
		    final SendMessageToWX.Req req = new SendMessageToWX.Req();
		    // The current time in milliseconds serves as the request's transaction id.
		    req.transaction = String.valueOf(System.currentTimeMillis());
		    req.message = msg;
		    // Flag 0 goes to a chat session; any other value posts to the timeline.
		    req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		    wxApi.sendReq(req);
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}
	
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets every link load inside this WebView rather than in another app.
			return false;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			dismissPd();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Updating here keeps the host check in step with navigation; the progress shown here
			// is hidden on page finish or on pause.
			mPageUrl = url;
			showPd();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
		}
		
	}
}
