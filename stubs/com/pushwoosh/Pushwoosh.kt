// Stand-in for the Pushwoosh SDK's entry point: Maven Central has no com.pushwoosh.Pushwoosh and
// the push service can't be reached here. It only logs the registration that the app asks for.
package com.pushwoosh

import android.util.Log

class Pushwoosh private constructor() {

    fun registerForPushNotifications() {
        Log.i("Pushwoosh", "registerForPushNotifications")
    }

    companion object {
        private val instance = Pushwoosh()

        @JvmStatic
        fun getInstance() = instance
    }
}
