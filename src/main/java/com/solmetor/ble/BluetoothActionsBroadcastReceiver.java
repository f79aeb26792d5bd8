/*
 * Listens for Bluetooth adapter broadcasts and passes the adapter turning fully on or off to one
 * listener. The constructor starts a background thread and registers the receiver. Broadcasts are
 * then handled on that thread, so listener callbacks run there and not on the caller's thread.
 * Scan mode, discovery, local name and connection state events are only passed to the private Log,
 * which produces no output. stop() must be called to unregister the receiver and end the thread.
 */
package com.solmetor.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.solmetor.util.MyLog;

/**
 * Manage Bluetooth adapter changes
 *
 */
public class BluetoothActionsBroadcastReceiver
{
  private final static String TAG = "BluetoothReceiver";
  private Context mContext;
  private HandlerThread mHandlerThread;
  /**
   * May be null. Each callback checks it first, so events that arrive before addListener are
   * dropped.
   */
  private OnBtListener mListener;

  /*
   * Bluetooth adapter changes broadcast receiver
   */
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // An intent without an action is ignored.
      final String action = intent.getAction();
      if (action == null)
      {
        return;
      }
      switch (action)
      {
        case BluetoothAdapter.ACTION_STATE_CHANGED:

          // Unlike the private Log calls, this line writes output through MyLog.
          MyLog.Companion.d(TAG, BluetoothAdapter.ACTION_STATE_CHANGED + " occure : ");
          // If the extra is missing, the value is BluetoothAdapter.ERROR, which falls to the
          // default case.
          switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
          {
            // Transitional states are only logged. The listener sees only the stable ON and OFF
            // states, so turning the adapter on gives exactly one onBtEnabled call.
            case BluetoothAdapter.STATE_TURNING_ON:
              Log(TAG, "Current state : STATE_TURNING_ON");
              break;
            case BluetoothAdapter.STATE_ON:
              Log(TAG, "Current state : STATE_ON");
              if (mListener != null)
              {
                mListener.onBtEnabled();
              }
              break;
            case BluetoothAdapter.STATE_TURNING_OFF:
              Log(TAG, "Current state : STATE_TURNING_OFF");
              break;
            // Reached once the adapter is fully off. This is the only path to onBtDisabled.
            case BluetoothAdapter.STATE_OFF:
              Log(TAG, "Current state : STATE_OFF");
              if (mListener != null)
              {
                mListener.onBtDisabled();
              }
              break;
            default:
              Log(TAG, "Current state : " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 'E'));
              break;
          }
          Log(TAG, "Previous state " + intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 'E'));
          break;
        case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
          Log(TAG, BluetoothAdapter.ACTION_SCAN_MODE_CHANGED + " occur : ");
          final int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 'E');
          switch (mode)
          {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
              Log(TAG, "Current scan mode : CONNECTABLE AND DISCOVERABLE");
              break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
              Log(TAG, "Current scan mode : CONNECTABLE BUT NOT DISCOVERABLE");
              break;
            case BluetoothAdapter.SCAN_MODE_NONE:
              Log(TAG, "Current scan mode : NEITHER CONNECTABLE NOR DISCOVERABLE");
              break;
            default:
              Log(TAG, "Current scan mode : " + mode);
              break;
          }
          break;
        case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
          Log(TAG, BluetoothAdapter.ACTION_DISCOVERY_STARTED + " occurred.");
          break;
        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
          Log(TAG, BluetoothAdapter.ACTION_DISCOVERY_FINISHED + " occurred.");
          break;
        case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
          Log(TAG, BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED + " occur : ");
          Log(TAG, "Changed name is  : " + intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME));
          break;
        // This case and the others above are the six actions added to the filter in the
        // constructor. Without a default case, any other action would do nothing.
        case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
          intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          Log(TAG, BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED + " occure : ");
          Log(TAG, "Current connection state : " + intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 'E') + " Previous connection state " + intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 'E'));
          break;
      }
    }
  };

  /**
   * Private Log, output is discarded
   *
   * @param tag
   * @param message
   */
  private void Log(String tag, String message)
  {
  }

  /**
   * Constructor
   *
   * @param context
   */
  public BluetoothActionsBroadcastReceiver(Context context)
  {
    mContext = context;
    // The thread is named after TAG, and onReceive runs on it.
    mHandlerThread = new HandlerThread(TAG);
    // The thread must be started before getLooper is called when registering below, so that a
    // looper exists for the Handler.
    mHandlerThread.start();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
    intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    Log(TAG, "Register Receiver.");
    // Only broadcasts from senders holding BLUETOOTH_ADMIN are delivered. The Handler places
    // onReceive on the background looper.
    mContext.registerReceiver(mBroadcastReceiver, intentFilter, Manifest.permission.BLUETOOTH_ADMIN, new Handler(mHandlerThread.getLooper()));
  }

  /**
   * Add listener
   *
   * @param listener
   */
  public void addListener(OnBtListener listener)
  {
    Log(TAG, "Listener added.");
    // Only one listener is kept, so a later call replaces the earlier one.
    mListener = listener;
  }

  /**
   * Unregister broadcast receiver
   */
  public void stop()
  {
    Log(TAG, "Unregister Receiver.");
    // The receiver is unregistered before the thread quits, so no new broadcast is posted to a
    // looper that is shutting down.
    mContext.unregisterReceiver(mBroadcastReceiver);
    // quitSafely lets messages already queued finish before the looper stops.
    mHandlerThread.quitSafely();
    try
    {
      // Blocks until the handler thread has ended, so no listener callback runs after stop
      // returns.
      mHandlerThread.join();
    }
    catch (InterruptedException e)
    {
      MyLog.Companion.d(TAG, Log.getStackTraceString(e));
    }
  }
}
