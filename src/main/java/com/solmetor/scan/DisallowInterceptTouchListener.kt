/*
 * Claims each touch for the touched view by asking its parent not to intercept it, then consuming
 * the event.
 */
package com.solmetor.scan

import android.view.MotionEvent
import android.view.View

internal object DisallowInterceptTouchListener : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        view.parent.requestDisallowInterceptTouchEvent(true)
        return true
    }
}
