/*
 * A WorkManager job that fetches one JSON notice from the "url" input and posts it as a system
 * notification at most once per id. doWork downloads and parses the object. It skips the notice
 * unless it is active and its id is above the last id stored in SharedPreferences, and holds it
 * back while its schedule is still in the future. Otherwise it calls showNotification and records
 * the id. Any exception during fetching, parsing or posting ends the run as a failure.
 */
package com.galvemex.bcode

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val TAG = "NotificationWorker"
    /**
     * The same id is used to create the channel and to build each notification, so the two must
     * stay equal.
     */
    private val CHANNEL_ID = "WebViewAppNotifications"
    private val PREFS_NAME = "NotificationPrefs"
    /**
     * Holds the highest notice id already shown.
     */
    private val LAST_SHOWN_ID_KEY = "lastShownId"

    override fun doWork(): Result {
        // Without a "url" input the job fails before any network access.
        val urlString = inputData.getString("url") ?: return Result.failure()
        Log.d(TAG, "Iniciando trabajo en segundo plano para: $urlString")

        try {
            val url = URL(urlString)
            // Reads the whole response body as one string.
            val jsonStr = (url.openConnection() as HttpURLConnection).inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(jsonStr)

            // getInt and getBoolean throw JSONException when a key is missing, which the catch
            // turns into a failure.
            val notificationId = json.getInt("id")
            val isActive = json.getBoolean("active")

            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The default of -1 lets the first notice with id 0 or above be shown.
            val lastShownId = prefs.getInt(LAST_SHOWN_ID_KEY, -1)

            // Ids must grow. With 5 stored, id 4 or 5 is skipped and id 6 is shown. An inactive
            // notice leaves the stored id unchanged.
            if (isActive && notificationId > lastShownId) {
                // Lógica para comprobar el horario
                if (json.has("schedule")) {
                    val schedule = json.getJSONObject("schedule")
                    val date = schedule.optString("date")
                    val time = schedule.optString("time")

                    // optString yields "" for missing keys, so a schedule lacking a date or time
                    // is ignored and the notice is shown at once.
                    if (date.isNotBlank() && time.isNotBlank()) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        // The text is read as "yyyy-MM-dd HH:mm" in the device's default time
                        // zone. Text that cannot be parsed throws and ends the run as a failure.
                        val notificationDateTime = sdf.parse("$date $time")
                        // Si la fecha de la notificación está en el futuro, no mostrarla aún.
                        if (Date().before(notificationDateTime)) {
                            Log.d(TAG, "Notificación programada para el futuro. Saltando.")
                            // The id is not stored here, so a later run checks the same notice
                            // again and shows it once its time has passed.
                            return Result.success()
                        }
                    }
                }

                val title = json.getString("title")
                val message = json.getString("message")
                // An absent targetUrl becomes "", which showNotification treats as opening the app
                // itself.
                val targetUrl = json.optString("targetUrl")

                showNotification(title, message, targetUrl, notificationId)

                // The id is recorded only after posting, and apply writes it asynchronously.
                prefs.edit().putInt(LAST_SHOWN_ID_KEY, notificationId).apply()
            } else {
                Log.d(TAG, "Notificación ID $notificationId no activa o ya mostrada (última: $lastShownId).")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en NotificationWorker", e)
            return Result.failure()
        }
        return Result.success()
    }

    private fun showNotification(title: String, message: String, targetUrl: String, notificationId: Int) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating a channel that already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Notificaciones de la App", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // A URL opens whatever app handles ACTION_VIEW for it. Without one, the app's own launch
        // intent is used, which can be null.
        val intent = if (targetUrl.isNotBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
        } else {
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        }
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK discards
        // the existing task.
        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // FLAG_IMMUTABLE states the PendingIntent's mutability, which API 31 and later require.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val largeIcon = BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_launcher)

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // The JSON id doubles as the notification id, so each new notice appears separately, and
        // setAutoCancel removes it when tapped.
        notificationManager.notify(notificationId, builder.build())
        Log.d(TAG, "Mostrando notificación ID: $notificationId")
    }
}
