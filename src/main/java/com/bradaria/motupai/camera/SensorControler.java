/*
 * Watches accelerometer readings and calls CameraFocusListener.onFocus once each time the device
 * moves and then holds still. A single instance is created lazily from the application context;
 * callers set a listener, call onStart to begin receiving readings and onStop to end them. Each
 * reading is compared with the previous one, and mIsMoving and mLastMoveTime carry the motion
 * state from one reading to the next.
 */
package com.bradaria.motupai.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.utils.LogUtil;

/**
 * 加速度传感器：手机移动后又静止下来时，通知重新对焦（对焦锁定时不通知）。
 */
public class SensorControler implements SensorEventListener {

    /** 三轴加速度变化之和超过它算作移动 */
    private static final float MOVE_THRESHOLD = 1.4f;
    /** 移动后静止这么久（毫秒）才对焦 */
    private static final long STATIC_DELAY = 500;

    private static SensorControler mInstance;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private CameraFocusListener mCameraFocusListener;

    /**
     * While this is true, settling still still ends the movement, but the listener is not called.
     */
    private boolean mFocusLocked;
    private boolean mHasLast;
    private boolean mIsMoving;
    private long mLastMoveTime;
    private float mLastX, mLastY, mLastZ;

    public interface CameraFocusListener {
        void onFocus();
    }

    private SensorControler(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static SensorControler getInstance() {
        if (mInstance == null) {
            mInstance = new SensorControler(BaseApplication.mContext);
        }
        return mInstance;
    }

    public void setCameraFocusListener(CameraFocusListener listener) {
        mCameraFocusListener = listener;
    }

    public void onStart() {
        // Motion state is cleared so that a reading from before the last onStop is never compared
        // with a new one.
        mHasLast = false;
        mIsMoving = false;
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onStop() {
        mSensorManager.unregisterListener(this, mSensor);
    }

    public boolean isFocusLocked() {
        return mFocusLocked;
    }

    public void lockFocus() {
        mFocusLocked = true;
    }

    public void unlockFocus() {
        mFocusLocked = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        long now = System.currentTimeMillis();
        if (mHasLast) {
            // Sum of the absolute changes on three axes. Going from (0, 9.8, 0) to (1, 9.0, 0.1)
            // gives 1 + 0.8 + 0.1 = 1.9, which is above 1.4, so it counts as movement and restarts
            // the timer.
            float delta = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);
            // Stillness is judged only when a calm reading arrives. After movement at 0 ms, a calm
            // reading at 300 ms keeps mIsMoving set, and one at 600 ms passes the 500 ms delay and
            // ends the movement.
            if (delta > MOVE_THRESHOLD) {
                mIsMoving = true;
                mLastMoveTime = now;
            } else if (mIsMoving && now - mLastMoveTime > STATIC_DELAY) {
                // 移动后已静止
                mIsMoving = false;
                if (!mFocusLocked && mCameraFocusListener != null) {
                    LogUtil.d("--sensor focus");
                    mCameraFocusListener.onFocus();
                }
            }
        }
        // Stored after every reading, moving or not, so each delta compares neighbouring readings
        // rather than the position where the movement began.
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        mHasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
