/*
 * Shows the robot's camera stream in a WebView and drives its line-following function through RPC
 * posts, both addressed to the device IP passed in the intent. onResume loads the stream from port
 * 8080 and posts LoadFunc to port 9030. The switch posts StartFunc or StopFunc, the colour buttons
 * post SetVisualPatrolColor, and the back and left buttons post UnloadFunc. A 50 ms Timer posts
 * messages to a main-thread Handler, which hides the title bar after a period without touches and
 * sends a Heartbeat RPC. Instruction_number is state shared by the switch, the buttons and the
 * handler; it decides which toast appears and which colour indicator is visible.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 智能巡线界面
 */
public class Spiderpi_Intelligent_Line_Inspection_Activity extends Activity  implements View.OnClickListener {
	
	/**
	 * Message codes handled by MsgCallBack; in this class the timer posts codes 1, 3 and 5, and
	 * the switch posts code 7.
	 */
	public static final int			MSG_HIDE_VIDEO_TITLE			= 1;		//隐藏顶部导航栏
	public static final int			MSG_HIDE_HANDSHAKE				= 2;
	public static final int			MSG_SEND_TASK					= 3;     	//发送任务
	public static final int			MSG_HIDE_ATTITUDE				= 4;
	public static final int			MSG_HALF_SECOND					= 5;   		//每6个定时周期触发一次
	public static final int			MSG_DISTANCE_UPDATA				= 6;
	public static final int			MSG_PLAYTYPE_SUCCESS			= 7;		//模式切换成功提示
	public static final int			MSG_PLAYTYPE_FAIL				= 8;		//模式切换失败提示
	
	private RelativeLayout			titleLayout;
	private WebView					mVideoView;
	private LinearLayout 			videoLayout,ll_color;
	private String					_deviceIp						= "";		//设备IP，从Intent读取
	
	/**
	 * Counts MSG_HALF_SECOND messages and is reset to 0 each time a Heartbeat RPC goes out.
	 */
	private int 					Heartbeat 						= 0;		//心跳包计数
	private String					url;										//视频解析服务器地址
	private String					urll;										//网络请求服务器地址
	private SwitchButton 			switchButton;								//开关按钮声明
	TcpSocket						playTypeSocket					= null;
	/**
	 * Counts 50 ms timer ticks from 0 to 5 and is reset when MSG_HALF_SECOND is posted.
	 */
	private int 					timerCnt 						= 0;
	/**
	 * Mirrors the switch's checked state; the colour buttons post nothing unless it is true.
	 */
	private boolean BooleanSwitchButton = false;
	//循迹指令序号
	private int Instruction_number = 0;
	/**
	 * selectModeBck stores selectMode when a mode change succeeds, and MSG_PLAYTYPE_FAIL restores
	 * selectMode from it.
	 */
	private int selectMode 	= 0;
	private int selectModeBck 	= 0;

	/**
	 * Counts ticks while the title bar is visible; a touch on the video resets it to 0.
	 */
	private int						cntTitle						= 0;				//隐藏状态栏计数时间（非按钮事件触发计数）
	private LinearLayout ll_color_red,ll_color_green,ll_color_blue;

//声明变量
	private Handler mHandler;

	/**
	 * Flipped on every MSG_SEND_TASK, so it changes state every 50 ms.
	 */
	private boolean m_TaskFlag;
	Timer timerShow = new Timer();
	/**
	 * Set in onPause and cleared in onResume; while it is set, each timer tick returns at once,
	 * but the timer keeps running until onDestroy cancels it.
	 */
	private boolean stopFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spiderpi_intelligent_line_inspection);

		Log.e("VideoActivity","onCreate");

		// Created on the UI thread with no explicit Looper, so it is bound to the main Looper;
		// this lets the Timer thread change views by posting messages instead of touching them
		// directly.
		mHandler = new Handler(new MsgCallBack());
		
		titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
		mVideoView = (WebView) this.findViewById(R.id.video);


		//根据屏幕比例适应视频显示
		double zoom = Math.min(GuidanceAtivity.screenHigh*100/480.0, GuidanceAtivity.screenWidth*100*3/2624.0);
		// The scale is the smaller of the height ratio to 480 and the width ratio to 2624/3, in
		// percent; for a 1080 x 2340 screen that is min(225, 267.5) = 225.
		mVideoView.setInitialScale((int) zoom);		
		videoLayout 	= (LinearLayout) this.findViewById(R.id.video_layout);
		ll_color 	= (LinearLayout) this.findViewById(R.id.ll_color);
		ll_color_red 	= (LinearLayout) this.findViewById(R.id.ll_color_red);
		ll_color_green 	= (LinearLayout) this.findViewById(R.id.ll_color_green);
		ll_color_blue 	= (LinearLayout) this.findViewById(R.id.ll_color_blue);

			switchButton = (SwitchButton) findViewById(R.id.switch_button);
			switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {//为开关按钮添加监听器
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                //进行判断是否改变开关按钮的状态
				//背景等显示特效跟着启动后的指令切换而切换
				BooleanSwitchButton = isChecked;
				// Instruction_number must be set to 4 before the message is queued, because the
				// handler reads it later to choose the "start_colors" toast and show the
				// full-colour indicator.
				if (isChecked){
					Instruction_number = 4;//颜色分选
					Message msgPlayType = new Message();
					msgPlayType.what = MSG_PLAYTYPE_SUCCESS;
					mHandler.sendMessage(msgPlayType);//发送显示指令
					int[] params = {};//启动循迹
					postRpc("StartFunc", 1, params,  null, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line);//提示已开启循迹
					ll_color.setVisibility(View.VISIBLE);//显示颜色识别特效（开始的时候显示全彩特效）
					ll_color_red.setVisibility(View.GONE);//隐藏红色特效
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);
				}
				else{
					// The value 5 makes the colour buttons refuse to post until the switch is
					// turned on again.
					Instruction_number = 5;//停止循迹
					//停止循迹
					int[] params = {};
					postRpc("StopFunc", 1, params,  null, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_end_line);
					//背景等显示特效跟着启动后的指令切换而切换
					ll_color.setVisibility(View.VISIBLE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);
				}
            }
        });
		
		// Read before onResume builds any URL; if the extra is missing, string concatenation turns
		// the null into the text "null" inside each URL.
		_deviceIp = this.getIntent().getStringExtra("deviceip");
		
		// Starts the 50 ms timer here, once per activity instance, so onResume must not schedule
		// it again.
		setVideoViewTouch();
		SetTimerTaskShowHide();	
	}
	
	@Override
	protected void onPause() {		
		// Only playTypeSocket is closed here; the video stream keeps its page loaded, and onResume
		// loads it again.
		disconnectAllSocket();
		//停止定时任务
		stopFlag = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
		
	@Override
	protected void onDestroy() {
		timerShow.cancel();
		// Loads an empty page before the WebView is destroyed so the open stream request is
		// dropped first.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
		// Drops any messages the timer queued before it was cancelled, so none of them reach views
		// after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	public void setVideoViewTouch() {
		// A touch anywhere on the video area shows the title bar again and restarts the roughly
		// 25-second hide countdown.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

					Log.d("niubility", "点点点");
					titleLayout.setVisibility(View.VISIBLE);
					cntTitle = 0;
				// Returning true consumes the touch, so the layout's children do not receive it.
				return true;
			}
		});
	}

	/**
	 * 页面恢复时加载视频并加载功能
	 */
	@Override
	protected void onResume() {

		Log.e("VideoActivity","onResume");

		url = "http://";
		url = url + _deviceIp;
		url = url + ":8080/?action=stream";
		//加载网络视频
		mVideoView.loadUrl(url);
		//webview设置背景颜色
		mVideoView.setBackgroundColor(0);//设置背景色

		//调用父类对应的方法
		super.onResume();

		//开启页面时需要进行的动作
		stopFlag = false;
		int[] params = {4};
		// Posts LoadFunc with the integer argument 4, a type 1 request carrying int parameters.
		postRpc("LoadFunc", 1, params,  null, null);
	}

	/**
	 * 从网络上获取JPEG图片并转为bitmap格式
	 */
	private void getBitmap() {
		// Runs on its own thread because opening the URL and writing the file block; any exception
		// ends the thread with no toast.
		new Thread() {
			public void run() {
				// 使用try...catch语句块，捕获异常
				try {
					// 根据URL实例化URL对象
					String deviceurl = "http://";
					deviceurl = deviceurl + _deviceIp;
					deviceurl = deviceurl + ":8080/?action=snapshot";
					URL uri = new URL(deviceurl);
					// 根据uri获取InputStream输入流
					InputStream in = uri.openStream();
					// 判断输入流不为null
					if (in != null) {
						// 从网络拉取的数据为jpg等图片格式
						// Bitmap是Android中对图片进行处理的类
						// BitmapFactory是Bitmap的工厂类
						// 使用BitmapFactory的工厂方法decodeStream
						Bitmap bmp = BitmapFactory.decodeStream(in);
						Log.d("niubility", "bmp : =" + bmp);
						// 使用完后，使用close()关闭输入流
						in.close();
						// The stream is closed before this check, so a snapshot that fails to
						// decode does not leave the connection open.
						if (bmp == null) return;
						// 拍照时的日期和时间
						SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
						Date curDate = new Date(System.currentTimeMillis());
						String date = sdf.format(curDate);
						//加入序号
						// The new index is one above the largest "IMG _<n>" found in the folder.
						int maxPhotoindex = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
						FileOutputStream photofile;
						// Indexes below 10 get a leading zero, so index 7 at 14:05:33 gives "IMG
						// _07  14-05-33.jpg" and index 12 gives "IMG _12  ...".
						if(maxPhotoindex < 10)
							photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0"+maxPhotoindex+"  "+date+".jpg");
						else
							photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _"+maxPhotoindex+"  "+date+".jpg");
						if (photofile != null) {
							bmp.compress(Bitmap.CompressFormat.JPEG, 100,
									photofile);// 把数据写入文件
							try { // 关闭文件流
								photofile.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								photofile.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// 置为null
							photofile = null;
							// The toast must be posted to the UI thread because this code runs on
							// the background thread.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}
	/**
	 * 向服务器发送post网络请求，rpc为指令描述，type为请求类型，params为整形参数
	 */
	private void postRpc(String rpc, int type, int[] params,String[] params_string,float[] params_float) {
		// Builds the RPC base URL on port 9030 on every call; callers use type 1 with int
		// parameters and type 2 with string parameters.
		urll = "http://";
		urll = urll + _deviceIp;
		urll = urll + ":9030/";
		ZyNetHttps.getInstances().newBuilder(urll, rpc).tag(this).type(type).params_array(params,params_string,params_float).RPC();
	}

	
	//关闭所有连接断开所有连接socket
	private void disconnectAllSocket() {
		// Nulling the reference after Close makes a second call do nothing.
		if (playTypeSocket != null) {
			playTypeSocket.Close();
			playTypeSocket = null;		
		}
	}
	
	
	/**
	 * 返回键重写，卸载功能并退出
	 */
	@Override
	public void onBackPressed()
	{
		// Posts UnloadFunc and finishes without calling super, so the back press has the same
		// effect as the title bar's left button.
		MainActivity.needScan = false;
		int[] params = {};
		postRpc("UnloadFunc", 1, params,  null, null);
		this.finish();
	}

	
	/**
	 * 按钮事件触发区域
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:      //导航栏返回按钮
				MainActivity.needScan = false;
				int[] params0 = {};
				postRpc("UnloadFunc", 1, params0,  null, null);
				this.finish();
				break;
			case R.id.video_take_photo:
				//拍照
				//调用照相方法，照片以JPEG格式保存到本地		
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			case R.id.hide_view:   //隐藏导航栏按钮触发事件
				titleLayout.setVisibility(View.GONE);
				break;
			case R.id.bt_red:
				Log.d("niubility", "Instruction_number : ="+Instruction_number);
				// Instruction_number is 0 before the switch has ever been turned on and 5 after it
				// is turned off; in either state the button shows a hint and returns.
				if (Instruction_number == 0||Instruction_number == 5){
					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_line_tracking);
					return;
				}
				//打开颜色识别指令
				if (BooleanSwitchButton) {
					Instruction_number = 1;//开启颜色识别的指令
					postRpc("SetVisualPatrolColor", 2, null, new String[]{"red"}, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line_toast);
					//关闭全彩特效
					ll_color.setVisibility(View.GONE);
					ll_color_red.setVisibility(View.VISIBLE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);
				}
				break;
			case R.id.bt_green:
				if (Instruction_number == 0||Instruction_number == 5){
					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_line_tracking);
					return;
				}
				//打开颜色识别指令
				if (BooleanSwitchButton) {
					Instruction_number = 2;//开启颜色识别的指令
					// The green button asks the robot to follow the colour "black".
					postRpc("SetVisualPatrolColor", 2, null, new String[]{"black"}, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line_toast);
					//关闭全彩特效
					ll_color.setVisibility(View.GONE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.VISIBLE);
					ll_color_blue.setVisibility(View.GONE);
				}
				break;
			case R.id.bt_blue:
				if (Instruction_number == 0||Instruction_number == 5){
					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_line_tracking);
					return;
				}
				//打开颜色识别指令
				if (BooleanSwitchButton) {
					Instruction_number = 3;//开启颜色识别的指令
					// The blue button asks the robot to follow the colour "white".
					postRpc("SetVisualPatrolColor", 2, null, new String[]{"white"}, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line_toast);
					//关闭全彩特效
					ll_color.setVisibility(View.GONE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * 发送非按钮触发指令
	 */
	private void SetTimerTaskShowHide() {
		// The task runs on the Timer's own thread every 50 ms, starting at once, and sends all of
		// its view changes through mHandler.
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if (stopFlag == true)
					return;
				// The bar hides when the count passes 500, which is 501 ticks of 50 ms, about 25
				// seconds after it was last shown or touched.
				if (titleLayout.getVisibility() == View.VISIBLE){		//按钮按下以后隐藏状态栏并且重置计算时间
						cntTitle++;
						if (cntTitle>500){
						Message msg = new Message();
						msg.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg);
						cntTitle = 0;
				}
			}
				else
					cntTitle = 0;

				Message taskmsg = new Message();
				taskmsg.what = MSG_SEND_TASK;
				mHandler.sendMessage(taskmsg);

				timerCnt++;
				// At 6 ticks of 50 ms, this message is posted about every 300 ms.
				if (timerCnt >= 6) {
					Message message = new Message();
					message.what = MSG_HALF_SECOND;
					mHandler.sendMessage(message);
					timerCnt = 0;
				}
			}
		}, 0, 50); // 每50ms发送一次

	}

	/**
	 * Runs on the main thread and returns true for every message, so no further handling follows.
	 */
	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_SEND_TASK: //发送任务
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HALF_SECOND://每6个定时周期触发一次
					Heartbeat++;//计数超过6次发送一次心跳包
					// Heartbeat must pass 6, so a Heartbeat RPC goes out on every 7th
					// MSG_HALF_SECOND, about every 2.1 seconds.
					if (Heartbeat>6){
						int[] params = {};
						postRpc("Heartbeat", 1, params,  null, null);
						Heartbeat = 0;
					}
					break;
				case MSG_PLAYTYPE_SUCCESS:  //模式切换按下触发提示事件
					// The toast and indicator chosen below depend on Instruction_number when the
					// message is handled, not when it was sent.
					selectModeBck = selectMode;
					switch (Instruction_number) {
						case 0:
							Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 1:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);//打开颜色跟踪
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.VISIBLE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 2:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);//打开颜色跟踪
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.VISIBLE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 3:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);//打开颜色跟踪
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.VISIBLE);
							break;
						case 4:  //颜色分选
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 5:
							Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);//关闭颜色跟踪
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
					}
					break;
				case MSG_PLAYTYPE_FAIL:
					// Rolls selectMode back to the last mode that succeeded, and shows the failure
					// toast only once some instruction has been issued.
					selectMode = selectModeBck;
					if (Instruction_number != 0)
						Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
					break;
				default:
					break;
			}
			return true;
		}
	}

}
