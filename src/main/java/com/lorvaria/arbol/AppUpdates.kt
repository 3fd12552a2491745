/*
 * Checks whether a newer build of the app has been published. It takes the manifest address from
 * preferences or a bundled asset, downloads the JSON over HTTPS while following redirects by hand
 * under a size cap, and validates it into a Release. It then compares that Release's versionCode
 * with the installed one. check is the entry point: it runs on the IO dispatcher and turns every
 * failure into a CheckResult, and openDownload then hands the APK address to the system.
 * secureHttps guards the configured address, every redirect hop, the parsed APK address and the
 * launch.
 */
package com.lorvaria.arbol

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdates {
    private const val PREFS = "mi_arbol_actualizaciones"
    private const val KEY_URL = "manifest_url"
    const val APP_ID = "com.lorvaria.arbol"
    private const val MAX_MANIFEST_BYTES = 32 * 1024

    data class Release(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
    )

    sealed class CheckResult {
        data object NotConfigured : CheckResult()
        data class UpToDate(val installed: Int, val published: Int) : CheckResult()
        data class Available(val release: Release) : CheckResult()
        data class Error(val message: String) : CheckResult()
    }

    /**
     * Only a null preference falls through to the asset, so a stored empty string from
     * setCustomUrl("") wins and makes check report NotConfigured. A missing or malformed asset
     * yields "" through runCatching.
     */
    fun configuredUrl(context: Context): String {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_URL, null)?.trim()
        if (stored != null) return stored
        return runCatching {
            context.assets.open("update_config.json").bufferedReader().use {
                JSONObject(it.readText()).optString("manifestUrl", "").trim()
            }
        }.getOrDefault("")
    }

    fun setCustomUrl(context: Context, url: String) {
        val normalized = url.trim()
        // An empty address is accepted so the user can clear the setting. Anything else must pass
        // the same HTTPS rules used for downloading.
        require(normalized.isEmpty() || secureHttps(normalized)) {
            "La dirección debe comenzar con https://, sin usuario, contraseña ni fragmentos"
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, normalized).apply()
    }

    /**
     * Any URI parse exception gives false. A port of -1 means none was written. For example, an
     * address with user info before the host fails the rawUserInfo test, and a plain http scheme
     * fails the scheme test.
     */
    fun secureHttps(value: String): Boolean = runCatching {
        val uri = java.net.URI(value)
        uri.scheme.equals("https", true) &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            uri.port in -1..65535
    }.getOrDefault(false)

    fun installedVersionCode(context: Context): Int {
        val info = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                android.content.pm.PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // longVersionCode also carries the major version in its high bits. Coercing caps it at
            // Int.MAX_VALUE instead of letting toInt drop those bits.
            info.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    fun parseRelease(text: String): Release {
        val json = JSONObject(text)
        // A missing key makes getString or getInt throw JSONException. That exception, like each
        // require failure here, reaches the catch in check and is shown as an Error.
        require(json.getString("packageName") == APP_ID) { "El archivo de versiones corresponde a otra aplicación" }
        val code = json.getInt("versionCode")
        require(code > 0) { "Número de versión inválido" }
        val name = json.getString("versionName").trim().take(60)
        require(name.isNotBlank()) { "Falta el nombre de versión" }
        val url = json.getString("apkUrl").trim()
        require(secureHttps(url)) { "La descarga del APK debe utilizar HTTPS" }
        val notes = json.optString("notes", "").trim().take(600)
        return Release(code, name, url, notes)
    }

    // Redirects are followed by hand so every hop can be checked for HTTPS.
    internal fun downloadText(url: String): String {
        var current = url
        // There are four passes in all. Up to three redirects can still end in a 200, and a fourth
        // 3xx leaves the loop and reaches the error below.
        repeat(4) {
            require(secureHttps(current)) { "Se requiere HTTPS para consultar las versiones" }
            val connection = (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                val status = connection.responseCode
                if (status in 300..399) {
                    // A relative Location, such as a bare path, is resolved against the current
                    // address. The result is rechecked before the next pass opens it.
                    current = java.net.URI(current)
                        .resolve(connection.getHeaderField("Location")
                            ?: error("El servidor redirigió sin indicar una dirección"))
                        .toString()
                    require(secureHttps(current)) { "La redirección no utiliza HTTPS" }
                    // The finally block still runs on this early exit, so every redirected
                    // connection is disconnected.
                    return@repeat
                }
                require(status == HttpURLConnection.HTTP_OK) { "El servidor respondió HTTP $status" }
                val output = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The size test runs before writing, so the buffer never holds more than
                        // 32 KiB. A body of exactly 32768 bytes is accepted, and one more byte
                        // fails.
                        if (output.size() + read > MAX_MANIFEST_BYTES) {
                            error("El archivo de versiones es demasiado grande")
                        }
                        output.write(buffer, 0, read)
                    }
                }
                return output.toString(Charsets.UTF_8.name())
            } finally {
                connection.disconnect()
            }
        }
        error("Demasiadas redirecciones del servidor")
    }

    suspend fun check(context: Context): CheckResult = withContext(Dispatchers.IO) {
        val url = configuredUrl(context)
        // These two tests run before the try, so a blank or non-HTTPS address returns without any
        // network access.
        if (url.isBlank()) {
            CheckResult.NotConfigured
        } else if (!secureHttps(url)) {
            CheckResult.Error("La dirección configurada no es HTTPS")
        } else try {
            val release = parseRelease(downloadText(url))
            val installed = installedVersionCode(context)
            // Equal version codes count as UpToDate, so only a strictly higher published code
            // offers a download.
            if (release.versionCode > installed) CheckResult.Available(release)
            else CheckResult.UpToDate(installed, release.versionCode)
        } catch (e: Exception) {
            // The exception message is cut to 180 characters. The class name is used when there is
            // no message.
            CheckResult.Error(
                "No se pudo comprobar la versión: ${e.message?.take(180) ?: e.javaClass.simpleName}. " +
                    "Verifica que la dirección entregue version.json como JSON público y no una página de File Station."
            )
        }
    }

    fun openDownload(context: Context, release: Release) {
        require(secureHttps(release.apkUrl)) { "La descarga debe utilizar HTTPS" }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
