package com.kk.footballwalls.services

import android.app.IntentService
import android.content.Intent

import com.kk.footballwalls.data.mLog

class NotificationsIntentService : IntentService(NOTIFICATION_SERVICE_NAME) {
    @Volatile var destroyed = false

    override fun onHandleIntent(intent: Intent?) {
        mLog("Service started !")
        // This loop runs until the service is destroyed, so any later intents wait behind it.
        while (!destroyed) {
            Thread.sleep(3000)
            mLog("Service tick !")
        }
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
        mLog("Service destroyed !")
    }
}
