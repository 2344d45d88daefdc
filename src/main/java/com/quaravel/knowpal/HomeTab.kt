/*
 * Defines four tabs, each with a Chinese title and a drawable icon.
 */
package com.quaravel.knowpal

import androidx.annotation.DrawableRes

enum class HomeTab(val title: String, @param:DrawableRes val icon: Int) {
    Home("首页", R.drawable.ic_home),
    Discover("发现", R.drawable.ic_discover),
    Messages("消息", R.drawable.ic_messages),
    Profile("我的", R.drawable.ic_profile)
}
