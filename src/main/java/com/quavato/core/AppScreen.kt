/*
 * Names the screens the app can show; AppState keeps the current one in its screen property.
 */
package com.quavato.core

enum class AppScreen {
    LOGIN,
    SIGNUP,
    OTP,
    FORGOT,
    HOME,
    DEVICES,
    SUPPORT,
    PROFILE,
    ADD_DEVICE,
    DEVICE_DETAILS,
    AUTOMATION,
    HISTORY,
    STORE,
    ORDERS,
    WARRANTY
}
