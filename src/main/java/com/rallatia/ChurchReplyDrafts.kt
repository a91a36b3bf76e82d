package com.rallatia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// PLACEHOLDER: to be written (issue 4).
object ChurchReplyDrafts {
  fun isCurrent(context: Context, session: JSONObject): Boolean = TODO()
  fun remember(context: Context, session: JSONObject, room: Long, replyTo: Long, body: String, clientId: String): String = TODO()
  fun markFailed(context: Context, session: JSONObject, clientId: String, uncertain: Boolean): Unit = TODO()
  fun remove(context: Context, session: JSONObject, clientId: String): Unit = TODO()
  fun failed(context: Context): JSONArray = TODO()
  fun clear(context: Context): Unit = TODO()
  fun errorNotification(context: Context, session: JSONObject, room: Long, clientId: String): Unit = TODO()
}
