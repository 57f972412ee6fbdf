/*
 * Lets the user draw a path on DrawPathView and turns its run callbacks into byte frames sent over
 * a TcpSocket to the "deviceip" extra on port 9029. The device kind comes from the "deviceid"
 * extra and decides the command bytes for run types 6 and 7. A Timer ticks every 500 ms and posts
 * to mHandler, which sends a one-byte keep-alive or, after back was pressed, finishes the
 * activity. The volatile flags connectData and connecting are shared between worker threads and
 * the main thread and control sending and reconnecting.
 */
package com.Mellador.Pi.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.DrawPathView;
import com.Mellador.Pi.connect.TcpSocket;

import java.util.Timer;
import java.util.TimerTask;

public class DrawLineActivity extends TitleActivity implements DrawPathView.RunCarListener{

	public static final int MSG_HALF_SECOND = 0x01;
	public static final int MSG_FINISH = 0x02;
	private DrawPathView drawPathView;

	private Handler mHandler;
	private Button playBtn;
	private boolean playing = false;
	private boolean pause = false;

	/**
	 * Written on the connect task's worker thread and read on the main thread, hence volatile.
	 */
	private volatile boolean connectData = false;
	private volatile boolean connecting = false;
	private String _deviceId = "";
	private String _deviceIp = "";

	volatile TcpSocket dataSocket = null;
	/**
	 * The last run type handled by onRunCar; sendOnceActionCmd resends its command before each new
	 * one.
	 */
	private int runTypeLog = 0;
	/**
	 * Set by onBackward; the next timer tick clears it and posts MSG_FINISH.
	 */
	private boolean needSendFinish = false;

	Timer timeKeepAlive =new Timer();

	private VideoActivity.DeviceType deviceType = VideoActivity.DeviceType.SPIDER;


	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_line);
		mHandler = new Handler(new MsgCallBack());
		playBtn = (Button)findViewById(R.id.play_btn);

		showLogo(true);
		setLeftBtn(true);
		showLeftBtn(true);

		drawPathView = (DrawPathView) findViewById(R.id.drawPath);
		drawPathView.setDirectionListener(this);


		Intent intent = getIntent();
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");
		// If "deviceid" contains none of the three words, deviceType stays SPIDER and
		// setDeviceType is not called.
		if (_deviceId.contains("SPIDER")) {
			deviceType = VideoActivity.DeviceType.SPIDER;
			drawPathView.setDeviceType(0);
		}else if(_deviceId.contains("HUMAN")) {
			deviceType = VideoActivity.DeviceType.HUMAN;
			drawPathView.setDeviceType(1);
		}else if(_deviceId.contains("TANK")){
			deviceType = VideoActivity.DeviceType.TANK;
			drawPathView.setDeviceType(2);
		}

		connectSocket();
		setTimerTask();

	}

	@Override
	protected void onBackward(View v) {
		sendActionCmd(0,true);
		needSendFinish = true;
	}


	@Override
	protected void onDestroy() {
		if (dataSocket != null) {
			dataSocket.Close();
		}
		timeKeepAlive.cancel();
		super.onDestroy();
	}

	private void connectSocket(){
		// connecting stays true until Connect returns, so senCmd does not start a second attempt
		// meanwhile.
		connecting = true;
		new AsyncTask<Void, Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// An existing dataSocket is kept without reconnecting; senCmd sets it to null
				// first when it wants a fresh connection.
				if(dataSocket == null) {
					dataSocket = new TcpSocket();
					connectData = dataSocket.Connect(_deviceIp, 9029);
				}
				connecting = false;
				return null;
			}
		}.execute();
	}

	private void setTimerTask(){
		//心跳定时器
		timeKeepAlive.schedule(new TimerTask(){

			@Override
			public void run() {
				// Runs on the Timer thread; both branches hand their work to the main thread
				// through mHandler.
				if(needSendFinish) {
					try {
						Thread.sleep(20);
					} catch (Exception e) {
						e.printStackTrace();
					}
					needSendFinish = false;
					Message msg = new Message();
					msg.what = MSG_FINISH;

					mHandler.sendMessage(msg);
				}else{
					Message msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
				}
			}
		}, 0, 500);
	}

	private void sendActionCmd(int cmd, boolean isContinue) {
		// Byte 4 carries the command and byte 5 stays 1 for continuous or becomes 0. For example,
		// sendActionCmd(0x02, false) sends {0x55,0x55,0x05,0x06,0x02,0x00,0x00}. Each frame is
		// sent twice.
		byte sendArr[] = { 0x55, 0x55, 0x05, 0x06, 0x00, 0x01, 0x00 };
		sendArr[4] = (byte) cmd;
		if (isContinue == false) {
			sendArr[5] = 0;
		}
		senCmd(sendArr, 20);
		senCmd(sendArr, 20);
	}

	private void sendOnceActionCmd() {
		byte sendArr[] = { 0x55, 0x55, 0x05, 0x06, 0x00, 0x01, 0x00 };
		// runTypeLog sets byte 4: 1 and 5 give 0x01, 2 gives 0x02, and 6 and 7 depend on the
		// device type. For 0, 8, or TANK on 6/7, byte 4 stays 0x00; byte 5 always stays 1.
		switch (runTypeLog) {
			case 1:
				sendArr[4] = 0x01;
				break;
			case 2:
				sendArr[4] = 0x02;
				break;
			case 5:
				sendArr[4] = 0x01;
				break;
			case 6:
				if (deviceType == VideoActivity.DeviceType.SPIDER)
					sendArr[4] = 0x2B;
				else if (deviceType == VideoActivity.DeviceType.HUMAN)
					sendArr[4] = 0x03;
				break;
			case 7:
				if (deviceType == VideoActivity.DeviceType.SPIDER)
					sendArr[4] = 0x2C;
				else if (deviceType == VideoActivity.DeviceType.HUMAN)
					sendArr[4] = 0x04;
				break;

		}
		senCmd(sendArr, 20);
		senCmd(sendArr, 20);
	}

	private void sendKeepAliveCmd() {
		byte sendArr[] = { 0x33 };
		senCmd(sendArr, 20);
	}

	/**
	 * When connected, sends on an AsyncTask, which then sleeps delayTime. When not connected and
	 * no attempt is running, it drops the socket and reconnects, and this buffer is not sent.
	 * Every call ends with Delay.Delay_100() on the caller's thread.
	 */
	private void senCmd(final byte buf[], final int delayTime) {
		if (connectData) {
			new AsyncTask<Void, Void,Void>(){
				@Override
				protected Void doInBackground(Void... v) {
					try {
						if (dataSocket != null) {
							dataSocket.Send_Byte(buf, 0, buf.length);
						}
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		} else if (!connecting) {
			if(dataSocket != null){
				dataSocket.Close();
			}
			dataSocket = null;
			connectSocket();
			Log.i("connectStatus", "连接失败");
		}
		Delay.Delay_100();
	}

	class MsgCallBack implements Handler.Callback{


		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
				case MSG_HALF_SECOND:
					sendKeepAliveCmd();
					break;
				case MSG_FINISH:
					finish();
					break;
			}
			return true;
		}
	}

	/**
	 * The play button has three states. Idle starts playback only if startPlay returns true.
	 * Playing pauses and sends command 0. Paused calls drawPathView.pause() again, sends command 0
	 * and returns to playing.
	 */
	public void onClickBtn(View v){
		switch (v.getId()){
			case R.id.clear_btn:
				drawPathView.cleanScreen();
				break;
			case R.id.play_btn:
				if(playing == false){
					if(pause == false) {
						if(drawPathView.startPlay()) {
							playBtn.setText(R.string.pause);
							playing = true;
						}
					}else{
						pause = false;
						drawPathView.pause();
						playBtn.setText(R.string.pause);
						playing = true;
						sendActionCmd(0,true);
					}
				}else{
					drawPathView.pause();
					playBtn.setText(R.string.play);
					playing = false;
					pause = true;
					sendActionCmd(0,true);
				}
				break;
		}
	}

	@Override
	public void onRunCar(int runType) {
		switch (runType) {
			case 0:
				playBtn.setText(R.string.play);
				playing = false;
				pause = false;
				sendActionCmd(0, true);
				runTypeLog = 0;
				break;
			case 1:
				sendOnceActionCmd();
				sendActionCmd(0x01, false);
				runTypeLog = 1;
				break;
			case 2:
				sendOnceActionCmd();
				sendActionCmd(0x02, false);
				runTypeLog = 2;
				break;

			case 5:
				sendOnceActionCmd();
				sendActionCmd(0x01, false);
				runTypeLog = 5;
				break;
			case 6:
				sendOnceActionCmd();
				if (deviceType == VideoActivity.DeviceType.SPIDER)
					sendActionCmd(0x2B, false);
				else if (deviceType == VideoActivity.DeviceType.HUMAN)
					sendActionCmd(0x03, false);
				runTypeLog = 6;
				break;
			case 7:
				sendOnceActionCmd();
				if (deviceType == VideoActivity.DeviceType.SPIDER)
					sendActionCmd(0x2C, false);
				else if (deviceType == VideoActivity.DeviceType.HUMAN)
					sendActionCmd(0x04, false);
				runTypeLog = 7;
				break;
			case 8:
				sendActionCmd(0, true);
				runTypeLog = 8;
				break;
		}
	}
}
