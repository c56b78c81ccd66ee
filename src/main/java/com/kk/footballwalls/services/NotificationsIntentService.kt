package com.kk.footballwalls.services

import android.app.IntentService
import android.content.Intent

import com.kk.footballwalls.data.mLog

class NotificationsIntentService : IntentService(NOTIFICATION_SERVICE_NAME) {
    override fun onHandleIntent(intent: Intent?) {
        mLog("Service started !")
        // This loop has no exit, so onHandleIntent never returns and any later intents wait behind
        // it.
        while (true) {
            Thread.sleep(3000)
            mLog("Service tick !")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mLog("Service destroyed !")
    }
}
