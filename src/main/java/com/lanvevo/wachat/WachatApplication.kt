/*
 * Application subclass marked so Hilt builds its dependency-injection container at startup.
 */
package com.lanvevo.wachat

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class WachatApplication : Application() {}
