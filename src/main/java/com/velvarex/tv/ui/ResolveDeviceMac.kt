package com.velvarex.tv.ui

import android.content.Context
import com.velvarex.tv.store.DeviceMac

// Resolves the device MAC shown in the service form.
internal suspend fun resolveDeviceMac(context: Context): String = DeviceMac.resolve(context)
