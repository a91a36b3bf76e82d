package com.rallatia

import android.content.Context
import org.json.JSONObject

// PLACEHOLDER: to be written (issue 3).
object ChurchPushCore {
  class Response(val status: Int, val body: String)

  fun session(context: Context): JSONObject? = TODO()
  fun enabled(context: Context): Boolean = TODO()
  fun registered(context: Context): Boolean = TODO()
  fun configured(context: Context): Boolean = TODO()
  fun disableLocal(context: Context): Unit = TODO()
  fun setForeground(value: Boolean): Unit = TODO()
  fun setChatVisible(value: Boolean): Unit = TODO()
  fun begin(context: Context, token: String): Unit = TODO()
  fun request(origin: String, path: String, token: String, method: String, body: JSONObject): Response = TODO()
  fun cancelRoom(context: Context, room: Long): Unit = TODO()
  fun show(context: Context, data: Map<String, String>): Unit = TODO()
}
