package com.solmetor.location

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.solmetor.network.TagEventData

/**
 * Keeps the tool's scan history across configuration changes of LocateToolActivity.
 */
class LocationViewModel : ViewModel() {
    /**
     * Null until a history is posted. Observers get the latest list again after rotation.
     */
    val scansHistory = MutableLiveData<List<TagEventData>>()
}
