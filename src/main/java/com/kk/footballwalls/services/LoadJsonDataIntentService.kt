/*
 * Declares a top-level service name shared across the services package.
 */
package com.kk.footballwalls.services

/**
 * NotificationsIntentService passes this to IntentService, which uses it to name its worker
 * thread.
 */
val NOTIFICATION_SERVICE_NAME = "com.kk.footballwalls"
