/*
 * Stores notification replies in private preferences as a JSON array string per session scope.
 * Each entry holds the room, the message replied to, the body, a client id and two flags. remember
 * records a reply before it is sent, markFailed and remove settle it, and failed hands the current
 * session's failures to the app. The mutating methods synchronize on this object, and
 * errorNotification reads under the same lock, so concurrent replies never interleave their
 * read-modify-write cycles.
 */
package com.rallatia

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Replies typed into chat notifications, kept until sent or discarded. Each session scope has its
 * own list, so a reply typed under one login is never shown or sent under another.
 */
object ChurchReplyDrafts {
    private fun preferences(context: Context) = context.getSharedPreferences("church_reply_drafts", Context.MODE_PRIVATE)

    /**
     * A scope with nothing stored yields an empty array.
     */
    private fun load(context: Context, session: JSONObject) =
        JSONArray(preferences(context).getString(ChurchPushModule.scope(session), "[]"))

    /**
     * check throws if the commit fails, so a draft the caller goes on to send is already on disk.
     */
    private fun save(context: Context, session: JSONObject, drafts: JSONArray) =
        check(preferences(context).edit().putString(ChurchPushModule.scope(session), drafts.toString()).commit())

    /**
     * The first matching entry wins; null when none matches.
     */
    private fun indexOf(drafts: JSONArray, clientId: String) =
        (0 until drafts.length()).firstOrNull { drafts.getJSONObject(it).getString("client_id") == clientId }

    /** The session is still the stored one. */
    fun isCurrent(context: Context, session: JSONObject) =
        ChurchPushCore.session(context)?.let(ChurchPushModule::scope) == ChurchPushModule.scope(session)

    /**
     * Keeps the reply and returns the client id to send it with: the given one, unless that id is
     * already kept with another body, which gets a new one.
     */
    @Synchronized
    fun remember(context: Context, session: JSONObject, room: Long, replyTo: Long, body: String, clientId: String): String {
        val drafts = load(context, session)
        val kept = indexOf(drafts, clientId)
        // Example: id "x" is kept with body "hi". remembering "hi" again keeps "x", while "hey"
        // gets a new id and leaves the "hi" draft in place.
        val id = if (kept != null && drafts.getJSONObject(kept).getString("body") != body) UUID.randomUUID().toString() else clientId
        // The same reply sent again replaces its earlier failure.
        if (id == clientId && kept != null) drafts.remove(kept)
        // The entry is appended with both flags cleared.
        drafts.put(JSONObject().put("room_id", room).put("reply_to_id", replyTo).put("body", body)
            .put("client_id", id).put("failed", false).put("uncertain", false))
        save(context, session, drafts)
        return id
    }

    /** Uncertain: the server may have stored the reply, so a retry must reuse its client id. */
    @Synchronized
    fun markFailed(context: Context, session: JSONObject, clientId: String, uncertain: Boolean) {
        val drafts = load(context, session)
        // An unknown id is ignored.
        val index = indexOf(drafts, clientId) ?: return
        drafts.getJSONObject(index).put("failed", true).put("uncertain", uncertain)
        save(context, session, drafts)
    }

    @Synchronized
    fun remove(context: Context, session: JSONObject, clientId: String) {
        val drafts = load(context, session)
        // An unknown id leaves the list untouched and skips the write.
        drafts.remove(indexOf(drafts, clientId) ?: return)
        save(context, session, drafts)
    }

    /** The failed replies of the current session. */
    @Synchronized
    fun failed(context: Context): JSONArray {
        val session = ChurchPushCore.session(context) ?: return JSONArray()
        val drafts = load(context, session)
        // Each entry is copied before failed is dropped, so the stored drafts keep the flag. The
        // copy still carries uncertain and the client id for a retry.
        return JSONArray((0 until drafts.length()).map(drafts::getJSONObject).filter { it.getBoolean("failed") }
            .map { JSONObject(it.toString()).apply { remove("failed") } })
    }

    @Synchronized
    fun clear(context: Context) = check(preferences(context).edit().clear().commit())

    /** Tells that the reply was not sent, in place of the room's notification; tapping it opens the room. */
    fun errorNotification(context: Context, session: JSONObject, room: Long, clientId: String) {
        // A reply from an earlier login posts nothing.
        if (!isCurrent(context, session)) return
        // Taken under the same lock as the synchronized methods. The body is null when the draft
        // is gone, which selects the fallback text.
        val body = synchronized(this) { load(context, session).let { drafts -> indexOf(drafts, clientId)?.let { drafts.getJSONObject(it).getString("body") } } }
        ChurchPushCore.notify(context, room, ChurchPushCore.roomNotification(context, session, room)
            .setContentTitle("Ответ не отправлен")
            .setContentText(body ?: "Откройте чат, чтобы отправить его снова."))
    }
}
