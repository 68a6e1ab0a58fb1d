package com.eo.react_native_eo_utilities

// Package names of the app stores, as the installer reports them.
const val GOOGLE_STORE_PACKAGE = "com.android.vending"
const val HUAWEI_STORE_PACKAGE = "com.huawei.appmarket"
const val OPPO_STORE_PACKAGE = "com.heytap.market"
const val XIAOMI_STORE_PACKAGE = "com.xiaomi.market"
