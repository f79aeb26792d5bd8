package com.solmetor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solmetor.ble.BluetoothActionsBroadcastReceiver;
import com.solmetor.ble.OnBtListener;

import java.util.ArrayList;

/**
 * This component handles all the interactions with the Bluetooth API
 */
public class BTManager implements OnBtListener
{
  /**
   * Receives adapter on/off from its BluetoothActionsBroadcastReceiver and forwards them to every
   * added listener.
   */
  private final static String TAG = BTManager.class.getCanonicalName();
  private Context mContext;
  private BluetoothAdapter mBluetoothAdapter;
  private ArrayList<OnBtListener> mListeners;
  private BluetoothActionsBroadcastReceiver mBluetoothBroadcastReceiver;

  /**
   * Constructor
   * Create Bluetooth manager that handles the Bluetooth adapter
   */
  public BTManager(Context context)
  {
    mContext = context;
    // May be null on devices without Bluetooth, which isEnabled() accounts for.
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Creating the receiver starts its thread and registers it, so stopManager() must be called to
    // release both.
    mBluetoothBroadcastReceiver = new BluetoothActionsBroadcastReceiver(context);
    mBluetoothBroadcastReceiver.addListener(this);
  }

  /**
   * Ask user for bluetooth activation
   */
  private void activate()
  {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }

  /**
   * Add Bluetooth listener
   *
   * @param listener caller must implement OnBtListener Listener interface
   */
  public void addListener(OnBtListener listener)
  {
    // The list is created lazily on the first add.
    if (mListeners == null)
    {
      mListeners = new ArrayList<>();
    }
    // Duplicates are skipped.
    if (!mListeners.contains(listener))
    {
      mListeners.add(listener);
    }
  }

  /**
   * Indicate if bluetooth is enabled or not
   *
   * @return true is enabled
   */
  public boolean isEnabled()
  {
    // False when the device has no adapter.
    return (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled();
  }

  /**
   * Internal Interface
   */
  @Override
  public void onBtDisabled()
  {
    Log.d(TAG, "Bluetooth Disabled");
    // Runs on the receiver's thread while listeners are added and removed on the main thread, so
    // a copy of the list is walked.
    if (mListeners != null)
    {
      for (OnBtListener listener : new ArrayList<>(mListeners)) listener.onBtDisabled();
    }
  }

  /**
   * Internal interface
   */
  @Override
  public void onBtEnabled()
  {
    Log.d(TAG, "Bluetooth Enabled");
    if (mListeners != null)
    {
      for (OnBtListener listener : new ArrayList<>(mListeners)) listener.onBtEnabled();
    }
  }

  /**
   * Remove bluetooth listener
   *
   * @param listener
   */
  public void removeListener(OnBtListener listener)
  {
    if (mListeners != null)
    {
      mListeners.remove(listener);
    }
  }

  /**
   * Stop the broadcast receiver
   */
  public void stopManager()
  {
    // Must be called once; it unregisters the receiver and joins its thread.
    mBluetoothBroadcastReceiver.stop();
  }
}
