/*
 * Holds constant app version, backend addresses and request timeout in milliseconds.
 */
package com.lanvevo.wachat

object AppConfig {
    const val appVersion = "1.1"
    const val domain = "https://chat-backend.example"
    const val endpoint = "https://chat-backend.example/wachat"
    const val timeoutMillis = 10000
}
