/*
 * Turns accelerometer readings into one of five tilt directions and notifies a listener only when
 * the direction changes. Callers construct it, set a listener, call start to register at game
 * rate, and call stop to unregister and reset the state to NONE. Each event is converted into
 * pitch and roll angles and throttled to one evaluation per 100 ms. detectDirection then applies a
 * 20° threshold, checking roll before pitch.
 */
package com.Mellador.Pi.Activity.ClawPi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class GravityDirectionDetector implements SensorEventListener {
    private static final String TAG = "GravityDetector";

    // 配置参数
    private static final int THRESHOLD_ANGLE = 20;  // 触发角度阈值度
    /**
     * Events that arrive within 100 ms of the last evaluated one are dropped before any direction
     * check.
     */
    private static final long MIN_UPDATE_INTERVAL = 100; // 最小更新间隔(ms)

    // 方向常量
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_LEFT = 3;
    public static final int DIRECTION_RIGHT = 4;

    // 当前状态
    private int currentDirection = DIRECTION_NONE;
    /**
     * Starting at 0 lets the first event after construction pass the throttle.
     */
    private long lastUpdateTime = 0;

    // 传感器
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private OnDirectionChangeListener listener;

    // 回调接口
    public interface OnDirectionChangeListener {
        void onDirectionChanged(int direction);
    }

    // 构造方法
    public GravityDirectionDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Without an accelerometer, start registers nothing and the listener is never called.
        if (accelerometer == null) {
            Log.e(TAG, "设备不支持加速度计");
        }
    }

    /**
     * 设置方向变化监听器
     */
    public void setOnDirectionChangeListener(OnDirectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 开始监听重力变化
     */
    public void start() {
        if (accelerometer != null) {
            sensorManager.registerListener(
                    this,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_GAME
            );
            Log.d(TAG, "重力感应已启动");
        }
    }

    /**
     * 停止监听
     */
    public void stop() {
        // Resetting to NONE means the first tilted reading after a restart is reported again. The
        // listener is not told about the reset, and lastUpdateTime is kept.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            currentDirection = DIRECTION_NONE;
            Log.d(TAG, "重力感应已停止");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            handleAccelerometer(event);
        }
    }

    private void handleAccelerometer(SensorEvent event) {
        // 获取加速度数据
        float x = event.values[0]; // 水平方向
        float y = event.values[1]; // 垂直方向
        float z = event.values[2]; // 深度方向

        // 计算倾斜角度（单位：度）
        // pitch: 由x轴分量计算的倾斜角 -90° ~ +90°
        double pitch = Math.toDegrees(Math.atan2(x, Math.sqrt(y * y + z * z)));

        // roll: 由y轴分量计算的倾斜角 -90° ~ +90°
        double roll = Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));

        // 节流控制
        long currentTime = System.currentTimeMillis();
        // The angles are computed even for events this throttle then discards.
        if (currentTime - lastUpdateTime < MIN_UPDATE_INTERVAL) {
            return;
        }
        lastUpdateTime = currentTime;

        // 检测方向
        int newDirection = detectDirection(pitch, roll);

        // Repeated readings in the same direction are not re-reported.
        if (newDirection != currentDirection) {
            currentDirection = newDirection;
            if (listener != null) {
                listener.onDirectionChanged(newDirection);
            }
        }
    }

    /**
     * 检测当前倾斜方向
     */
    private int detectDirection(double pitch, double roll) {
        // 优先检测左右（roll大于阈值）
        if (Math.abs(roll) > THRESHOLD_ANGLE) {
            // 左右方向
            if (roll > 0) {
                // Roll is checked first, so it wins even when pitch is larger: roll 25 with pitch
                // 60 gives RIGHT. The comparison is strict, so exactly 20° counts as not tilted.
                return DIRECTION_RIGHT;
            } else {
                return DIRECTION_LEFT;
            }
        }

        // 其次检测上下（pitch大于阈值）
        if (Math.abs(pitch) > THRESHOLD_ANGLE) {
            // Reached only when |roll| is at most 20. For example, roll 10 with pitch 25 gives
            // DOWN, and pitch −25 gives UP.
            if (pitch > 0) {
                return DIRECTION_DOWN;
            } else {
                return DIRECTION_UP;
            }
        }

        // 默认无方向
        return DIRECTION_NONE;
    }

    /**
     * 获取当前方向名称（中文）
     */
    public static String getDirectionName(int direction) {
        // Any value outside the five constants gets the unknown label.
        switch (direction) {
            case DIRECTION_NONE:
                return "无";
            case DIRECTION_UP:
                return "上";
            case DIRECTION_DOWN:
                return "下";
            case DIRECTION_LEFT:
                return "左";
            case DIRECTION_RIGHT:
                return "右";
            default:
                return "未知";
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 传感器精度变化时调用
    }
}
