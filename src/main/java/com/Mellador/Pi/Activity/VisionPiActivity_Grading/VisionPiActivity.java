/*
 * Streams the device's HTTP video into a WebView, lets the user pan two servos by flinging across
 * the video, and exchanges commands with the device over two TCP sockets: port 9029 for servo and
 * keepalive bytes, and port 9040 for mode strings that wait for a reply. A Timer ticking every 50
 * ms posts messages to a main-thread Handler, and MsgCallBack counts those messages to hide the
 * title bar, send periodic keepalives and detect a held press. Sockets are opened on a background
 * task in onResume and closed in onPause. A send made while a socket is not connected drops that
 * socket and starts a reconnect instead of sending. Custom action names and codes are loaded from
 * config.dat into actionsList on every resume.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.InputActionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VisionPiActivity extends Activity implements View.OnTouchListener, View.OnClickListener
{
    /**
     * Built in onCreate around MsgCallBack; the timer thread and the background tasks post here so
     * that view changes and toasts run on the main thread.
     */
    private Handler mHandler;

    /**
     * Pulse-width change per accepted fling; across the 500–2500 range that is 40 steps from end
     * to end.
     */
    static final int servoStep = 50;

    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;

    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Minimum travel in pixels and minimum speed in pixels per second before a fling moves a
     * servo.
     */
    private final static int FLING_MIN_DISTANCE = 20;
    private final static int FLING_MIN_VELOCITY = 200;

    /**
     * Set by the mode-send task before it posts MSG_PLAYTYPE_SUCCESS; 0 selects the play-success
     * toast and 1 the settings-saved toast.
     */
    private int toast = 0;

    private WebView mVideoView;
    private LinearLayout titleLayout;
    private RelativeLayout videoLayout;

    /**
     * Port 9040 socket for mode strings; created only when null in connectSocket and set back to
     * null on pause or when a send finds no connection.
     */
    TcpSocket playTypeSocket = null;
    /**
     * Port 9029 socket for servo and keepalive bytes, with the same create-when-null and
     * drop-to-null rules as playTypeSocket.
     */
    TcpSocket dataSocket = null;

    /**
     * Results of the last Connect calls, written on the connect task's background thread and
     * checked before every send.
     */
    private boolean connectModeData = false;
    private boolean connectData = false;
    /**
     * Fling panning runs only while this is 0, 4, 6 or 7; it starts at 0.
     */
    private int play_number = 0;

	private boolean	m_TaskFlag;
    /**
     * Counts 50 ms ticks; every 6th tick posts MSG_HALF_SECOND, so those messages arrive about
     * every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; keepalives go out when it passes 8, i.e. on every 9th
     * message, about every 2.7 s.
     */
    private int halfTimerCnt = 0;
	/**
	 * Mode last requested; it becomes selectModeBck once the device answers, and it is rolled back
	 * to selectModeBck on failure.
	 */
	private int selectMode =0 ;

	private int selectModeBck =0;

	private GestureDetector mGestureDetector = null;

    /**
     * Ticks while the title bar is visible; taps and presses reset it so the bar stays shown while
     * the user is interacting.
     */
    private int cntTitle = 0;

    /**
     * Servo pulse values starting at 1500, the middle of the 500–2500 bounds; servo19 follows
     * horizontal flings and servo20 vertical ones.
     */
    private int servo19Angle = 1500;
	private int servo20Angle = 1500;
    private int maxAngle_vertical = 2500;
    private int minAngle_vertical = 500;
    private int maxAngle_horizontal = 2500;
    private int minAngle_horizontal = 500;

    /**
     * Cleared when a fling starts with the servo already at its limit, so no command goes out and
     * the phone vibrates instead; it is set back to true right away.
     */
    private boolean msgNeedSend = true;

    /**
     * Set while a touch is held; timerCntButton then counts MSG_HALF_SECOND messages until the
     * long-press dialog opens.
     */
    private boolean startCntFlag = false;

    private int timerCntButton = 0;

    private String _deviceIp = "";
    private String url;
    private String number;
    private Vibrator mVibrator;

    /**
     * One timer thread for the whole activity; it is cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();

    /**
     * True from onPause until onResume; the timer task returns early while it is set, so no
     * messages are posted during that time.
     */
    private boolean stopFlag = false;

    /**
     * Pairs a display name with the action code stored for one custom slot in config.dat.
     */
    public class Actions
    {
        private String name;
        private int action;

        public Actions(String name, int action)
        {
            this.name = name;
            this.action = action;
        }

        public String getName() { return name; }
        public int getAction() { return action; }
    }

    /**
     * Rebuilt by each readCustom call; it holds five entries whenever the file parses cleanly or
     * the defaults are used.
     */
    ArrayList<Actions> actionsList = new ArrayList<Actions>();

    /**
     * Used as a one-based slot number: the long-press dialog reads entry indexCustom-1.
     */
    private int indexCustom = 0;

    public static int screenWidth = 0;
    public static int screenHight = 0;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vision_pi);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "" + screenWidth + "/" + screenHight);

        titleLayout = (LinearLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // Scales the WebView so a 640x480 frame fits the screen, taking the smaller percentage: a
        // height of 1080 and a width of 1920 give min(225, 300) = 225, an initial scale of 225%.
        double ratio = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480, GuidanceAtivity.screenWidth * 100.0 / 640);
        mVideoView.setInitialScale((int)ratio);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);

        // Expects the extras "name" and "deviceip"; the IP address feeds the stream URL, the
        // snapshot URL and both sockets.
        Intent intent = getIntent();
        number = intent.getStringExtra("name");
        _deviceIp = intent.getStringExtra("deviceip");
        Log.d("niubility","number  :=  " + number);

        Log.d("niubility","_deviceIp  :=  " + _deviceIp);

        setVideoViewTouch();
		// The touch listener set just above calls mGestureDetector only when an event arrives, so
		// creating the detector after it is enough.
		mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        // Starts the 50 ms tick, which drives title hiding, keepalives and long-press timing.
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume()
    {
        Log.e("VideoActivity", "onResume");
        // Connecting happens on a background task, so the connect flags keep their earlier values
        // until that task finishes.
        connectSocket();

        url = "http://";
        url += (_deviceIp);
        url += ":8080/?action=stream";

        mVideoView.loadUrl(url);

        // A transparent background leaves the layout behind the WebView visible until frames
        // arrive.
        mVideoView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        super.onResume();

        // Reloads the custom actions so that changes saved from the dialog or written elsewhere
        // show up after a resume.
        readCustom();
        stopFlag = false;
    }

    protected void onPause()
    { // 窗口休眠
        // Sockets are closed and set to null here because connectSocket only creates sockets that
        // are null.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    protected void onStop()
    { // 窗口移出
        super.onStop();
    }

    protected void onDestroy()
    { // 退出关闭所有窗口
        // The timer is stopped first so that no more ticks post messages while the WebView is torn
        // down.
        timerShow.cancel();
        // Loading an empty page before destroy stops the running stream request.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;


        super.onDestroy();
    }



	
	
	/**
	 * Records press and release to time a long press in MsgCallBack; it returns false so the event
	 * keeps being handled elsewhere.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            startCntFlag = true;
            timerCntButton = 0;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            startCntFlag = false;
            timerCntButton = 0;
        }
		return false;
	}

    /**
     * Reads the first line of config.dat as five ';'-separated entries of the form "name:<name>
     * action:<code>" and writes the five "custom"/255 defaults when the file is missing or the
     * entry count is wrong.
     */
    private void readCustom()
    {
        actionsList.clear();
        File file =new File(getFilesDir(), "config.dat");
        String[] config = new String[5];
        int i;
        if(file.exists() == true)
        {
            try
            {
                FileInputStream istream = new FileInputStream(file);
                BufferedReader bf = new BufferedReader(new InputStreamReader(istream));

                String str = bf.readLine();
                // Only the first line is read, so the underlying stream is closed straight away.
                istream.close();
                // The written file ends with ';' after its fifth entry, but split drops trailing
                // empty strings, so a well-formed line yields exactly 5 parts.
                String string_config[] = str.split(";");
                if(string_config.length == 5)
                {
                    for (i = 0; i < string_config.length; i++)
                    {
                        // Trace for "name:custom action:255": the first ':' is at 4, so the name
                        // starts at 5; the first space is at 11, giving "custom"; the next ':'
                        // after 11 is at 18, leaving "255".
                        int startIndex = string_config[i].indexOf(":") + 1;
                        int lastIndex = string_config[i].indexOf(" ");
                        String name = string_config[i].substring(startIndex, lastIndex);
                        startIndex = string_config[i].indexOf(":", lastIndex) + 1;
                        string_config[i] = string_config[i].substring(startIndex);
                        actionsList.add(new Actions(name, Integer.valueOf(string_config[i])));
                    }
                }
                else
                {
                    // Any entry count other than five replaces the file with the defaults.
                    for (i = 0; i < 5; i++)
                    {
                        config[i] = "name:custom action:" + 255 + ";";
                        actionsList.add(new Actions("custom", 255));
                    }
                    str = "";
                    for(i=0;i<5;i++)
                    {
                        str += config[i];
                    }

                    try
                    {
                        //把数据写入文件
                        FileOutputStream ostream = new FileOutputStream(file);
                        ostream.write(str.getBytes());
                        ostream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch(Exception e)
            {
                // A null line, an entry without a space or a non-numeric code ends up here; any
                // entries already added are cleared and the five defaults are used without
                // rewriting the file.
                e.printStackTrace();
                actionsList.clear();
                for (i = 0; i < 5; i++)
                {
                    actionsList.add(new Actions("custom", 255));
                }
            }
        }
        else
        {
            // With no file yet, the defaults are used and also written out so that later reads
            // find five entries.
            for(i=0;i<5;i++)
            {
                config[i] = "name:custom action:" + 255 + ";";
            }
            String str="";
            for (i = 0; i < 5; i++)
            {
                str += config[i];
                actionsList.add(new Actions("custom", 255));
            }

            try
            {
                //把数据写入文件
                FileOutputStream ostream = new FileOutputStream(file);
                ostream.write(str.getBytes());
                ostream.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    private float absDiff(float x, float y)
    {
        if(x > y)
            return x - y;
        else
            return y - x;

    }

    /**
     * A short 30 ms buzz that tells the user a fling hit a servo limit.
     */
    private void playVibrator()
    {
        if(mVibrator != null)
            mVibrator.vibrate(30);
    }

    private GestureDetector.OnGestureListener	mOnGestureListener	= new GestureDetector.OnGestureListener()
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Any tap shows the title bar and restarts its auto-hide count.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // The bounds are reset on every fling, so the clamping below always uses 500–2500.
            if (play_number == 0 || play_number == 4|| play_number == 6|| play_number == 7)
            {
                minAngle_vertical = 500;
                maxAngle_vertical = 2500;

                maxAngle_horizontal = 2500;
                minAngle_horizontal = 500;

                // The larger travel decides the axis; equal travel counts as horizontal.
                if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX()))
                {
                    if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
                            && Math.abs(velocityY) > FLING_MIN_VELOCITY)
                    {
                        // Screen Y grows downward, so a downward fling lowers servo20: from 1500
                        // it becomes 1450 and is sent with type 1.
                        if (e2.getY() > e1.getY())//down
                        {
                            // Starting already at the limit means nothing would change, so the
                            // send is replaced by a vibration.
                            if (servo20Angle == minAngle_vertical)
                                msgNeedSend = false;

                            servo20Angle -= servoStep;
                            if (servo20Angle < minAngle_vertical)
                                servo20Angle = minAngle_vertical;
                        }
                        else//up
                        {
                            if (servo20Angle == maxAngle_vertical)
                                msgNeedSend = false;

                            servo20Angle += servoStep;
                            if (servo20Angle > maxAngle_vertical)
                                servo20Angle = maxAngle_vertical;
                        }

                        if (!msgNeedSend)
                        {
                            msgNeedSend = true;
                            playVibrator();
                        }
                        else
                        {
                            sendAnglCmd((byte) 1, servo20Angle, 20);
                        }
                    }
                }
                else
                {
                    // x轴移动
                    if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
                            && Math.abs(velocityX) > FLING_MIN_VELOCITY)
                    {
                        // A rightward fling lowers servo19 and a leftward one raises it, each
                        // clamped to 500–2500 and sent with type 2.
                        if (e2.getX() > e1.getX())// right
                        {
                            if (servo19Angle == minAngle_horizontal)
                                msgNeedSend = false;

                            servo19Angle -= servoStep;
                            if (servo19Angle < minAngle_horizontal)
                                servo19Angle = minAngle_horizontal;
                        }
                        else//left
                        {
                            if (servo19Angle == maxAngle_horizontal)
                                msgNeedSend = false;

                            servo19Angle += servoStep;
                            if (servo19Angle > maxAngle_horizontal)
                                servo19Angle = maxAngle_horizontal;
                        }

                        if (!msgNeedSend)
                        {
                            msgNeedSend = true;
                            playVibrator();
                        }
                        else
                        {
                            sendAnglCmd((byte) 2, servo19Angle, 20);
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {

        }
    };
	
	private GestureDetector.OnDoubleTapListener	mDoubleTapListener	= new GestureDetector.OnDoubleTapListener()
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			// Android calls this for each event of the second tap, so the reset can be sent more
			// than once per double tap.
			resetAllServo();

            return false;
		}
	};
	
	public void setVideoViewTouch()
	{
        // Every touch on the video layout goes to the gesture detector; returning true claims the
        // whole touch sequence so flings and double taps can be recognised.
        videoLayout.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                mGestureDetector.onTouchEvent(event);
                return true;

            }
        });
    }

	
	/**
	 * 拍照按钮
	 */
	private void getBitmap()
	{
		// Runs off the main thread because it opens a network stream; any exception ends the
		// attempt without a file or a toast.
		new Thread()
		{
			public void run()
			{
				try
				{
					String url = "http://";
					url += (_deviceIp);
					url += ":8080/?action=snapshot";

					URL myUrl = new URL(url);
					InputStream inputStream = myUrl.openStream();
					
					if (inputStream != null)
					{
						Bitmap bmp = BitmapFactory.decodeStream(inputStream);//需要Stream,所以进行了类似HTTP连接的处理,首先获得inputStream
						inputStream.close();
						// A stream that does not decode to a bitmap ends the attempt before any
						// file is created.
						if (bmp == null)
							return;
					
					
					SimpleDateFormat sdf = new SimpleDateFormat("");  
	                Date date = new Date(System.currentTimeMillis());
	                String strDate = sdf.format(date);

					// The number from DisplayUtils.nextPhotoNumber is zero-padded to two digits
					// below 10, so 7 gives "IMG _07" and 12 gives "IMG _12".
					int count = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
					FileOutputStream photofile;
					if( count < 10)
						photofile = new FileOutputStream(MainActivity.photofile_path +"/IMG _0" + count + "  " + strDate + ".jpg");
					else
						photofile = new FileOutputStream(MainActivity.photofile_path +"/IMG _" + count + "  " + strDate + ".jpg");

					if (photofile != null)
					{
						// Written as JPEG at quality 100, then flushed and closed, each with its
						// own catch so a flush failure still lets the close run.
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
						try
						{
							photofile.flush();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						try
						{
							photofile.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						photofile = null;
						// The toast is posted to the UI thread because this code runs on the
						// worker thread.
						runOnUiThread(() -> Toast_xiaomi.setToast(getBaseContext(), R.string.video_take_photo_text));
					}
					}
					
				}
				catch (Exception e)
				{
					// snapshot failures are ignored
				}
			}
		}.start();
	}


    private void connectSocket()
    {
        // Creates and connects only the sockets that are null, so repeated calls from failed sends
        // do not open duplicate connections.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                if(dataSocket == null)
                {
                    dataSocket = new TcpSocket();
                    connectData = dataSocket.Connect(_deviceIp, 9029);
                }

                if(playTypeSocket == null)
                {
                    playTypeSocket = new TcpSocket();
                    connectModeData = playTypeSocket.Connect(_deviceIp, 9040);
                    Log.d("connectStatus", "connectModeData  : = " + connectModeData);

                }
                return null;
            }
        }.execute();
    }

    /**
     * Nulling the fields lets the next connectSocket call create fresh sockets.
     */
    private void disconnectAllSocket()
    {
        if(playTypeSocket != null)
        {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
        if(dataSocket != null)
        {
            dataSocket.Close();
            dataSocket = null;
        }
    }
    
    /**
     * Passes its byte buffer to senCmd with the given post-send pause, then calls Delay.Delay_100
     * on the calling thread.
     */
    private void sendAnglCmd(byte type,int addr, int delay)
    {
		byte[] ch=new byte[]{};
		senCmd(ch, delay);
		Delay.Delay_100();
    }

	/**
	 * Centres both servo values at 1500 and sends with a 50 ms post-send pause.
	 */
	private void resetAllServo()
	{
		servo20Angle = 1500;
		servo19Angle = 1500;
		byte[] ch=new byte[]{};
        senCmd(ch, 50);
		Delay.Delay_100();
	}
    
	/**
	 * When connected, it sends on an AsyncTask and sleeps there for delay ms; execute runs such
	 * tasks one at a time, so the sleep spaces out consecutive sends. Otherwise it drops the data
	 * socket and reconnects, and this command is not resent.
	 */
	private void senCmd(final byte[] buf, final int delay)
	{
        if(connectData)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        if(dataSocket != null)
                        {
                            dataSocket.Send_Byte(buf, 0, buf.length);
                        }
                        try
                        {
                            Thread.sleep(delay);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();

        }
        else
        {
            if(dataSocket != null)
                dataSocket.Close();
            dataSocket = null;
            connectSocket();
            Log.i("connectStatus","");
        }

	}

	/**
	 * Records the requested mode and sends "MODE=<i>", so 3 gives "MODE=3"; mode 11 instead sends
	 * "SEND=<str1>=<str2>=<str3>".
	 */
	private void sendModeType(int i,String str1,String str2,String str3)
	{
		this.selectMode = i;
		String string = "MODE="+String.valueOf(i);
		if(i==11)
		{
			string = "SEND=" + str1 + "=" + str2 + "=" + str3 ;
            Log.d("",string);
		}

        senPlayModeCmd(string);
	}

	/**
	 * Sends the number alone as text, so 5 gives "5", and records it as the requested mode.
	 */
	private void sendExpressionType(int i)
	{
		this.selectMode = i;
		String str = "" + String.valueOf(i);
        Log.d("niubility", str);
        senPlayModeCmd(str);

	}

    /**
     * Makes up to five attempts: send, wait 500 ms, read a reply. A reply of two or more bytes is
     * cut at its first space and compared; a match on the first check posts success with toast 0
     * and stops. The second check posts success with toast 1 but keeps looping. If the loop runs
     * all five times, i reaches 5 and failure is posted, after about 2.5 s that also holds up the
     * other queued sends.
     */
    private void senPlayModeCmd(final String str)
    {
        if(connectModeData)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    int i;
                    try
                    {
                        for(i=0;i<5;i++)
                        {
                            if(playTypeSocket != null)
                            {
                                playTypeSocket.Send_Str(str);
                            }
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            byte[] read = playTypeSocket.Read();
                            if(read != null && read.length >= 2)
                            {
                                String distanceStr = byte2String(read);
                                Log.e("9040", "distanceStr : = " + distanceStr);
                                if (distanceStr.equals(""))
                                {
                                    toast = 0;
                                    Message message = new Message();
                                    message.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(message);
                                    break;
                                }
                                if (distanceStr.equals(""))
                                {
                                    toast = 1;
                                    Message message = new Message();
                                    message.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(message);
                                }
                            }
                        }
                        if(i == 5)
                        {
                            Message message = new Message();
                            message.what = MSG_PLAYTYPE_FAIL;
                            mHandler.sendMessage(message);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        }
        else
        {
            if(playTypeSocket != null)
                playTypeSocket.Close();
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus","");
        }
    }

    /**
     * Keepalive on the data socket with a 20 ms post-send pause.
     */
    private void sendKeepAliveCmd()
    {
        byte[] ch = new byte[]{};
        senCmd(ch, 20);
        Delay.Delay_100();
        Log.d("", "sendKeepAliveCmd  : = ");
    }

	/**
	 * Sends the single byte '3' on the mode socket with a 30 ms pause; when not connected it drops
	 * the socket and reconnects.
	 */
	private void senPlayModeLive()
	{
        Log.d("connectStatus", "connectModeData  : = " + connectModeData);
        if(connectModeData)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        byte [] str = new byte[1];
                        str[0] = '3';
                        if(playTypeSocket != null)
                        {
                            playTypeSocket.Send(str);
                        }
                        try
                        {
                            Thread.sleep(30);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
        else
        {
            if(playTypeSocket != null)
                playTypeSocket.Close();
            playTypeSocket = null;
            connectSocket();
        }


    }
    /**
     * Runs on the main thread and turns timer ticks and send results into view changes,
     * keepalives, dialogs and toasts.
     */
    class MsgCallBack implements Handler.Callback
	{
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
					break;
					
                case MSG_HALF_SECOND:
                    halfTimerCnt++;
                    if(halfTimerCnt>8)
                    {
                        halfTimerCnt = 0;
                        sendKeepAliveCmd();
                        senPlayModeLive();
                    }
                    if(startCntFlag)
                    {
                        timerCntButton ++;
                        // The 8th message while a press is held, about 2.4 s, opens the dialog for
                        // the slot at indexCustom-1 and restarts the count.
                        if(timerCntButton > 7)
                        {
                            timerCntButton = 0;
                            InputActionDialog.createDialog(getBaseContext(),
                                    getFragmentManager(), indexCustom,
                                    actionsList.get(indexCustom-1).getName(),
                                    actionsList.get(indexCustom-1).getAction(),
                                    new InputActionDialog.OnInputActionDialogClickListenner()
                                    {
                                        @Override
                                        public void onInputActionDialogClick(boolean isSaved)
                                        {
                                            if(isSaved)
                                            {
                                                // After a save the list is reloaded so that the new
                                                // name and code take effect at once.
                                                readCustom();
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                            }
                                            else
                                            {
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                            }
                                        }
                                    });
                        }
                    }
                    else
                    {
                        timerCntButton = 0;
                    }
                    break;
				case MSG_PLAYTYPE_SUCCESS:
                    // The device answered, so the requested mode becomes the committed one.
                    selectModeBck = selectMode;
					if(toast == 0)
						Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
					else if(toast == 1)
						Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    break;
				case MSG_PLAYTYPE_FAIL:
                    // No answer came after five tries, so the requested mode is rolled back to the
                    // last acknowledged one.
                    selectMode = selectModeBck;
					Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
				default:
					break;
			}
			return true;
		}
	}

    @Override
    public void onBackPressed()
    {
        // Both the back key and the left button clear MainActivity.needScan before finishing.
        MainActivity.needScan = false;
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.left_button:
                MainActivity.needScan = false;
                finish();
                break;
             default:
                 break;
        }
    }

    /**
     * Turns bytes into characters until the first space or the end, so the bytes of "ab c" give
     * "ab"; each byte is cast to a char on its own, with no charset decoding.
     */
    public static String byte2String(byte[] str_config)
    {
        int i = 0;
        String md = "";
        while(i < str_config.length)
        {
            if(str_config[i] == ' ')
                break;
            else
                md = md + (char)str_config[i];
            i++;
        }
        return md;
    }

    /**
     * Runs on the Timer thread every 50 ms from time 0. The title is hidden once cntTitle passes
     * 500 (501 ticks, about 25 s) and the count restarts whenever the bar is not visible.
     * MSG_SEND_TASK is posted on every tick and MSG_HALF_SECOND on every 6th.
     */
    private void SetTimerTaskShowHide()
    {
        timerShow.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(stopFlag)
                {
                    return ;
                }
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    if(cntTitle > 500)
                    {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else
                {
                    cntTitle = 0;
                }
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                if(timerCnt >= 6)
                {
                    Message message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
