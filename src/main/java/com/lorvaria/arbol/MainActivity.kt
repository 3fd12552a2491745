/*
 * Hosts the app's single Compose screen: it reads a document URI from the launching or newer
 * intent, schedules the daily alerts, then moves the user from a welcome screen, through a loading
 * view, to the workspace of the active account. The account, a ready-account id and an error
 * string are held as Compose state, and the workspace appears only once the bootstrap for the
 * current account id has finished. A one-time update check runs after the first account becomes
 * ready. Any pending document lives in an activity field that onNewIntent replaces and the
 * workspace clears through a callback.
 */
package com.lorvaria.arbol

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a write from onNewIntent recomposes the workspace with the new pending
     * document; it returns to null when the workspace calls the consume callback.
     */
    private val incomingDocument = mutableStateOf<Uri?>(null)

    /**
     * VIEW intents give their data URI, and SEND intents give EXTRA_STREAM or else the first
     * clipData item; other actions give null. Only content and file schemes pass, so a VIEW of an
     * https link yields null.
     */
    private fun fileFromIntent(source: Intent?): Uri? {
        if (source == null) return null
        val uri = when (source.action) {
            Intent.ACTION_VIEW -> source.data
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    source.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    source.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }) ?: source.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            }
            else -> null
        }
        return uri?.takeIf { it.scheme == "content" || it.scheme == "file" }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one; the state write replaces any
        // pending document, with null if the new intent carries none.
        setIntent(intent); incomingDocument.value = fileFromIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingDocument.value = fileFromIntent(intent)
        // A scheduling failure is only logged, so startup continues without the alerts.
        runCatching { DailyFamilyAlerts.schedule(applicationContext) }.onFailure { Log.e("ArbolAvisos","No se pudo programar el calendario",it) }
        window.statusBarColor = android.graphics.Color.rgb(30, 99, 69)
        setContent {
            val context = LocalContext.current
            val accountStore = remember { AccountStore(context) }
            // Starts from ensureActiveAccount; a null result shows the welcome screen.
            var account by remember { mutableStateOf(accountStore.ensureActiveAccount()) }
            var creating by remember { mutableStateOf(false) }
            // Prevents a second account creation from starting while one is in progress.
            val creationRequested = remember { AtomicBoolean(false) }
            var startupError by remember { mutableStateOf<String?>(null) }
            // Id of the account whose bootstrap has completed; the workspace is shown only while
            // it equals account.id.
            var readyAccountId by remember { mutableStateOf<String?>(null) }
            var startupAttempt by remember { mutableIntStateOf(0) }
            var createError by remember { mutableStateOf<String?>(null) }
            val startupScope = rememberCoroutineScope()
            var updateChecked by remember { mutableStateOf(false) }
            var updateAvailable by remember { mutableStateOf<AppUpdates.Release?>(null) }
            // Restarts whenever readyAccountId changes, but updateChecked limits the check to one
            // run, which happens only after some account is ready.
            LaunchedEffect(readyAccountId) {
                if (readyAccountId == null || updateChecked) return@LaunchedEffect
                updateChecked = true
                when (val result = AppUpdates.check(context.applicationContext)) {
                    is AppUpdates.CheckResult.Available -> updateAvailable = result.release
                    is AppUpdates.CheckResult.Error -> Log.w("ArbolActualizaciones", result.message)
                    else -> Unit
                }
            }
            // Keyed on account id and startupAttempt, so the retry button's increment reruns the
            // bootstrap. When readyAccountId already matches, as after the creation path, the
            // bootstrap is skipped.
            LaunchedEffect(account?.id, startupAttempt) {
                try {
                    if (account == null) {
                        readyAccountId = null; startupError = null
                    } else if (readyAccountId != account?.id) {
                        readyAccountId = null; startupError = null
                        AccountBootstrap.ensure(context, account!!)
                        readyAccountId = account!!.id
                    }
                } catch (e: Throwable) {
                    // Fatal VM errors and ThreadDeath are rethrown; every other failure is logged
                    // and its diagnostic shown by StartupProblemScreen.
                    if (e is VirtualMachineError || e is ThreadDeath) throw e
                    Log.e("ArbolFamiliarInicio", "No se pudo abrir la cuenta", e)
                    startupError = e.diagnostic()
                }
            }
            // The dark scheme overrides only primary, while the light scheme sets the full green
            // palette.
            val colors = if (isSystemInDarkTheme()) {
                darkColorScheme(primary = androidx.compose.ui.graphics.Color(0xFF8FD3AE))
            } else {
                lightColorScheme(
                    primary = androidx.compose.ui.graphics.Color(0xFF236B4A),
                    onPrimary = androidx.compose.ui.graphics.Color.White,
                    primaryContainer = androidx.compose.ui.graphics.Color(0xFFD6EBDD),
                    onPrimaryContainer = androidx.compose.ui.graphics.Color(0xFF164B33),
                    background = androidx.compose.ui.graphics.Color(0xFFF5F8F5),
                    surface = androidx.compose.ui.graphics.Color.White,
                    surfaceVariant = androidx.compose.ui.graphics.Color(0xFFE9F1EB),
                    onSurfaceVariant = androidx.compose.ui.graphics.Color(0xFF42564A)
                )
            }
            MaterialTheme(colorScheme = colors) {
                Surface(Modifier.fillMaxSize()) {
                    if (account == null) {
                        WelcomeScreen(onCreate = { requestedName ->
                            if (creationRequested.compareAndSet(false, true)) {
                                creating = true; createError = null
                                startupScope.launch {
                                    try {
                                        // Checks again for an active account inside the coroutine;
                                        // if one now exists it is adopted and readyAccountId
                                        // cleared, so the startup effect bootstraps it.
                                        val existing = accountStore.ensureActiveAccount()
                                        if (existing == null) {
                                            val created = accountStore.prepare(requestedName)
                                            AccountBootstrap.ensure(context, created)
                                            // Runs only after the bootstrap returns; if prepare or
                                            // the bootstrap throws, the commit is skipped and the
                                            // message appears on the welcome screen.
                                            accountStore.commitCreated(created)
                                            // Set before account changes, so the startup effect
                                            // sees a matching id and does not bootstrap the new
                                            // account a second time.
                                            readyAccountId = created.id
                                            startupError = null
                                            account = created
                                        } else {
                                            readyAccountId = null
                                            account = existing
                                        }
                                    } catch (e: Throwable) {
                                        if (e is VirtualMachineError || e is ThreadDeath) throw e
                                        Log.e("ArbolFamiliarInicio", "Falló Crear mi árbol", e)
                                        createError = e.diagnostic()
                                    } finally {
                                        creating = false; creationRequested.set(false)
                                    }
                                }
                            }
                        }, isCreating = creating, errorMessage = createError)
                    } else {
                        // Precedence is the error screen first, then the loading view until the
                        // bootstrap finishes, then the workspace.
                        startupError?.let { diagnostic ->
                            StartupProblemScreen(diagnostic = diagnostic, onRetry = { startupAttempt++ })
                        } ?: if (readyAccountId != account!!.id) {
                            Box(Modifier.fillMaxSize()) {
                                Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center) {
                                    CircularProgressIndicator(); Spacer(Modifier.height(14.dp)); Text("Abriendo tu árbol…")
                                }
                            }
                        } else {
                            // Keying on the account id discards state remembered inside Workspace
                            // when the user switches accounts.
                            key(account!!.id) {
                                // An id not found in accountStore.all() falls back to
                                // ensureActiveAccount; if that returns null the welcome screen is
                                // shown.
                                val requestSwitch = remember(accountStore) { { accountId: String -> account = accountStore.all().firstOrNull { it.id == accountId } ?: accountStore.ensureActiveAccount() } }
                                val currentAccount = account!!
                                // Reading the state here subscribes this scope, so a new intent
                                // recomposes Workspace with the fresh URI.
                                val pendingDocument = incomingDocument.value
                                val consumePendingDocument = remember { { incomingDocument.value = null } }
                                Workspace(currentAccount, accountStore, requestSwitch, pendingDocument, consumePendingDocument) }
                        }
                    }
                }
                // The dialog stays while updateAvailable is set; dismissing clears it, and
                // updateChecked keeps it from coming back.
                updateAvailable?.let { release ->
                    val defer = remember { { updateAvailable = null } }
                    NewVersionDialog(release = release, onDismiss = defer)
                }
            }
        }
    }
}
