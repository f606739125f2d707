/*
 * Stores one instance's push state, with small values in SharedPreferences written by apply() and
 * campaigns in a SQLite database that the helper opens on first use. Payloads are saved as JSON
 * text and rebuilt by jsonToBundle, so only Boolean, Int, Long and string values come back with
 * their type. The templates table is read by notification id, by campaign id or by unexpired
 * expiry time, and getTemplatePayload parses the first match through Parser.
 */
package com.moengage.pushbase.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.pushbase.internal.convertBundleToJsonString
import com.moengage.pushbase.internal.repository.Parser
import com.moengage.pushbase.model.NotificationPayload
import org.json.JSONObject

/**
 * These keys live in the instance's own preferences file, which clearData empties as a whole.
 */
private const val KEY_LOG_STATUS = "log_status"
private const val KEY_PERMISSION_REQUEST_COUNT = "permission_request_count"
private const val KEY_LAST_SHOWN_TAG = "last_shown_notification_tag"
private const val KEY_LAST_SHOWN_CAMPAIGN_ID = "last_shown_campaign_id"

/**
 * Settings in SharedPreferences and campaigns in SQLite, one file of each per instance. Tables:
 * campaigns (ids already shown, with their notification id and sent time), inbox (campaigns for
 * the app's inbox) and templates (rich campaigns kept to render again).
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LocalRepository {
    /**
     * Both file names carry the instance id, so instances with different ids keep separate
     * settings and databases.
     */
    private val preferences =
        context.getSharedPreferences("pushbase_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE)
    private val database = DatabaseHelper(context, "pushbase_${sdkInstance.instanceMeta.instanceId}.db")

    /**
     * Empties the preferences and all three tables but keeps the database file and schema. apply()
     * writes the preferences in the background, while the deletes run at once.
     */
    override fun clearData() {
        preferences.edit().clear().apply()
        database.writableDatabase.apply {
            delete("campaigns", null, null)
            delete("inbox", null, null)
            delete("templates", null, null)
        }
    }

    override fun storeLogStatus(status: Boolean) {
        preferences.edit().putBoolean(KEY_LOG_STATUS, status).apply()
    }

    /**
     * Marks every inbox row with the payload's gcm_campaign_id, because storeCampaign can add the
     * same campaign more than once. A missing key is looked up as an empty id.
     */
    override fun updateNotificationClick(pushPayload: Bundle): Int {
        val values = ContentValues().apply { put("clicked", 1) }
        return database.writableDatabase.update(
            "inbox", values, "campaign_id = ?", arrayOf(pushPayload.getString("gcm_campaign_id", ""))
        )
    }

    /**
     * Answered by the core module's state check, not by anything this repository stores.
     */
    override fun isSdkEnabled(): Boolean = CoreUtils.canProcessRequestInCurrentState(context, sdkInstance)

    override fun getPushPermissionRequestCount(): Int = preferences.getInt(KEY_PERMISSION_REQUEST_COUNT, 0)

    /**
     * Stores the count as given, so any adding to the previous count is done by the caller.
     */
    override fun updatePushPermissionRequestCount(count: Int) {
        preferences.edit().putInt(KEY_PERMISSION_REQUEST_COUNT, count).apply()
    }

    /**
     * MAX over an id with no rows still returns one row holding NULL, and the isNull check turns
     * that into 0. For example, rows sent at 100 and 250 give 250.
     */
    override fun getPreviousNotificationSentTime(notificationId: String): Long {
        database.readableDatabase.rawQuery(
            "SELECT MAX(sent_time) FROM campaigns WHERE notification_id = ?", arrayOf(notificationId)
        ).use { cursor ->
            return if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
        }
    }

    /**
     * A missing key already yields the blank default; the elvis only satisfies getString's
     * nullable return type.
     */
    override fun getLastShownNotificationTag(): String = preferences.getString(KEY_LAST_SHOWN_TAG, "") ?: ""

    override fun storeLastShownNotificationTag(notificationTag: String) {
        preferences.edit().putString(KEY_LAST_SHOWN_TAG, notificationTag).apply()
    }

    override fun getLastShownCampaignId(): String? = preferences.getString(KEY_LAST_SHOWN_CAMPAIGN_ID, null)

    /**
     * campaign_id is the primary key, so storing a campaign again replaces its notification id and
     * sent time instead of failing. Returns the row id, or -1 on error.
     */
    override fun storeCampaignData(campaignId: String, notificationId: String?, sentTime: Long): Long {
        val values = ContentValues().apply {
            put("campaign_id", campaignId)
            put("notification_id", notificationId)
            put("sent_time", sentTime)
        }
        return database.writableDatabase.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun storeLastShownCampaignId(campaignId: String) {
        preferences.edit().putString(KEY_LAST_SHOWN_CAMPAIGN_ID, campaignId).apply()
    }

    /**
     * inbox has an autoincrement key, so each call adds a new row even for a stored campaign.
     * clicked starts at 0, and received_time is the time of storing, not a value from the payload.
     */
    override fun storeCampaign(campaignPayload: NotificationPayload): Long {
        val values = ContentValues().apply {
            put("campaign_id", campaignPayload.campaignId)
            put("tag", campaignPayload.addOnFeatures.campaignTag)
            put("received_time", currentMillis())
            put("payload", convertBundleToJsonString(campaignPayload.payload))
            put("clicked", 0)
        }
        return database.writableDatabase.insert("inbox", null, values)
    }

    /**
     * True when at least one campaigns row has the id; SELECT 1 reads no columns.
     */
    override fun doesCampaignExists(campaignId: String): Boolean {
        database.readableDatabase.rawQuery("SELECT 1 FROM campaigns WHERE campaign_id = ?", arrayOf(campaignId))
            .use { return it.moveToFirst() }
    }

    /**
     * The table is keyed by campaign id, so several rows can share a notification id. The query
     * sets no order among them, and only the first is parsed.
     */
    override fun getTemplateCampaignWithNotificationId(notificationId: String): NotificationPayload? =
        queryTemplates("notification_id = ?", arrayOf(notificationId)).firstOrNull()?.let { parse(it) }

    override fun getCampaignPayloadForCampaignId(campaignId: String): Bundle? =
        queryTemplates("campaign_id = ?", arrayOf(campaignId)).firstOrNull()

    /**
     * Replaces any template kept for the same campaign id, including its expiry time.
     */
    override fun storeRepostCampaignPayload(notificationPayload: NotificationPayload, expiryTime: Long): Long {
        val values = ContentValues().apply {
            put("campaign_id", notificationPayload.campaignId)
            put("notification_id", notificationPayload.addOnFeatures.notificationId)
            put("payload", convertBundleToJsonString(notificationPayload.payload))
            put("expiry_time", expiryTime)
        }
        return database.writableDatabase.insertWithOnConflict("templates", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun getTemplatePayload(campaignId: String): NotificationPayload? =
        getCampaignPayloadForCampaignId(campaignId)?.let { parse(it) }

    /**
     * The current millis are bound as text, but expiry_time has INTEGER affinity, so SQLite
     * compares them as numbers. A row expiring exactly now is already left out.
     */
    override fun getCampaignPayloadsForActiveCampaigns(): List<Bundle> =
        queryTemplates("expiry_time > ?", arrayOf(currentMillis().toString()))

    /**
     * A new Parser is built on every call.
     */
    private fun parse(payload: Bundle): NotificationPayload = Parser(sdkInstance).parsePayload(payload)

    /**
     * Reads only the payload column, in whatever order SQLite returns the rows. A stored payload
     * that is not valid JSON makes JSONObject throw.
     */
    private fun queryTemplates(selection: String, selectionArgs: Array<String>): List<Bundle> {
        database.readableDatabase.query("templates", arrayOf("payload"), selection, selectionArgs, null, null, null)
            .use { cursor ->
                val payloads = mutableListOf<Bundle>()
                while (cursor.moveToNext()) payloads.add(jsonToBundle(JSONObject(cursor.getString(0))))
                return payloads
            }
    }

    /**
     * The inverse of convertBundleToJsonString for the value types a payload carries.
     */
    private fun jsonToBundle(json: JSONObject): Bundle = Bundle().apply {
        // Types come from what JSONObject parsed. For example, {"a":true,"b":5,"c":1.5} gives
        // putBoolean("a"), putInt("b") and putString("c", "1.5"). Numbers too large for Int come
        // back as Long, while nested objects, arrays and JSON null become their text.
        for (key in json.keys()) {
            when (val value = json.get(key)) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
        }
    }

    /**
     * Version 1 with an empty onUpgrade, so the tables are made only in onCreate when the file is
     * first created.
     */
    private class DatabaseHelper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE campaigns (campaign_id TEXT PRIMARY KEY, notification_id TEXT, sent_time INTEGER)")
            db.execSQL(
                "CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT, tag TEXT, " +
                    "received_time INTEGER, payload TEXT, clicked INTEGER)"
            )
            // One template per campaign id; storeRepostCampaignPayload relies on this key when it
            // replaces a row.
            db.execSQL(
                "CREATE TABLE templates (campaign_id TEXT PRIMARY KEY, notification_id TEXT, payload TEXT, " +
                    "expiry_time INTEGER)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
