/*
 * Shows a splash screen that may display a server-supplied advertisement image before moving to
 * the main screen. onCreate initializes the global image loader, posts the advertisement request
 * with the flag WELCOME, and schedules a one-shot timer task. After DELAYTIME milliseconds, that
 * task starts MainActivity and finishes this activity. The response handler reads the first entry
 * of the returned data array. When that entry has a non-empty url, its fileUrl image is loaded
 * into the ImageView and a tap on the image opens url.
 */
package inmotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bralatix.internation.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import inmotion.Util.HttpUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadActivity extends Activity {

	private boolean isCanJump = false;

	/**
	 * Delay in milliseconds before the timer task moves on to the main screen.
	 */
	private int DELAYTIME = 5000;
	private ImageView adv;
	private DisplayImageOptions options;
	// The client reaches its response handler only through a weak reference, so the activity
	// holds it until the answer has been handled.
	private JsonHttpResponseHandler advHandler;
	private Timer timer;
	String link = "http://app.example:81/api/en/getAdvertisementList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycar_main_bg_activity);

		adv = (ImageView) findViewById(R.id.adv);
		// The loader is initialized here, before getAdv can lead to a displayImage call.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		getAdv();
		
		timer = new Timer();

		TimerTask task = new DelayJumpTimerTask();

		timer.schedule(task, DELAYTIME);
	}

	// Leaving the splash before the delay ends also drops the jump to the main screen.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	private void getAdv() {
		RequestParams params = new RequestParams();

		JSONObject data;
		try {
			data = new JSONObject();
			// The request sends a single "data" parameter holding this JSON object as text.
			data.put("flag", "WELCOME");
			params.put("data", data.toString());
			Log.e("tag", params.toString());
			HttpUtil.doPost(link, params, advHandler = new JsonHttpResponseHandler() {

				@Override
				public void onFailure(Throwable error) {
				}

				@Override
				public void onSuccess(JSONObject result) {
					try {
						// A missing code or message key throws JSONException, which is caught
						// below and leaves the screen without an advertisement.
						String code = result.getString("code");
						String msg = result.getString("message");
						Log.e(code, result.toString());
						// Any other code leaves the advertisement view untouched.
						if (code.equals("N00000")) {
							JSONArray lsdata = result.getJSONArray("data");
							if (lsdata.length() > 0) {
								// Only the first entry is used, and an empty array shows nothing.
								JSONObject pic = lsdata.getJSONObject(0);
								String url = "";
								String fileurl = "";
								String title = "";
								if (pic.has("url")) {
									url = pic.getString("url");
								}
								if (pic.has("fileUrl")) {
									fileurl = pic.getString("fileUrl");
								}
								if (pic.has("title")) {
									title = pic.getString("title");
								}
								// Options are built here so that options is set before
								// displayImage reads it.
								setOption();
								// The image is shown only when a link url exists. For example, an
								// entry {"fileUrl":"a.png"} with no url displays nothing.
								if (!url.equals("")) {
									ImageLoader.getInstance().displayImage(
											fileurl, adv, options);
									// The value is copied to a final local so the anonymous click
									// listener can capture it.
									final String u = url;
									adv.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent();
											// Uses the standard VIEW action, so the system picks
											// an app that can open the parsed url.
											intent.setAction("android.intent.action.VIEW");
											Uri content_url = Uri.parse(u);
											intent.setData(content_url);
											startActivity(intent);
										}
									});
								}

							}
						}
					} catch (JSONException e) {
						Log.e("d", e.toString());
						e.printStackTrace();
					}
				}

			});
		} catch (Exception e) {
			Log.e("封装数据getGoodAttr", "出错" + e);
			e.printStackTrace();
		}
	}
	public void setOption(){
		BitmapFactory.Options bmpF = new BitmapFactory.Options();
	    
	    options = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .considerExifParams(true)
	    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//设置图片的解码类型
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .decodingOptions(bmpF)//其他解码配置
	    .resetViewBeforeLoading(false)
	    .displayer(new SimpleBitmapDisplayer())
	    .build();
	}

	public class DelayJumpTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs once on the Timer's thread after DELAYTIME, and finish ends the splash so it is
			// not returned to.
			startActivity(new Intent(LoadActivity.this, MainActivity.class));
			finish();
		}

	}

}
