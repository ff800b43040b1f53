package net.obralio.commander.ui.screens

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/** Every view of the activity's window, depth first. */
fun Activity.allViews(v: View = window.decorView): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
