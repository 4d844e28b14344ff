package com.talterel.nexora20.ui.team

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopEngage
import com.talterel.nexora20.ui.plan.PlanUi
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Start day / End day - the employee's attendance switch. The location share runs only between
 * Start and End.
 */
@Composable
fun DutyCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val planStatus = PlanUi.status.collectAsState().value
    val features = planStatus?.features
    // Show only where the company enabled attendance (fail-open while the plan loads).
    if (planStatus != null && features != null && "attendance" !in features) return
    // Live location is an extra of the plan; Start/End still works without it.
    val tracking = features?.contains("live_location") ?: true

    // With no access token the card draws nothing. The effects below are keyed on this token.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
    if (token == null) return

    var duty by remember { mutableStateOf<DutyStatus?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var askConsent by remember { mutableStateOf(false) }
    var sites by remember { mutableStateOf<List<WorkSite>>(emptyList()) }
    var tick by remember { mutableStateOf(0) }          // bumps each minute to refresh the worked time
    // Set when End day is refused away from the work place, so the note popup shows.
    // info = a short result line ("approval pending").
    var awayPrompt by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var showAttendance by remember { mutableStateOf(false) }   // "My attendance" log

    // Loads the current duty and the assigned work sites per token and again when tracking changes.
    LaunchedEffect(token, tracking) {
        // If loading the duty fails, duty stays null and the card shows "Not on duty".
        duty = runCatching { TeamApi.duty(token) }.getOrNull()
        // Where this employee is assigned to start the day.
        sites = runCatching { TeamApi.mySites(token) }.getOrDefault(emptyList())
        // Attendance tracking follows the active work day only and is permission-gated; resume
        // the location service when the card opens on an active day.
        if (tracking && duty?.onDuty == true && DutyLocationService.hasLocationPermission(context)) {
            // The service is resumed only when all three hold: tracking, an active day and the
            // location permission. Otherwise nothing runs until Start day.
            DutyLocationService.start(context)
        } else if (!tracking) DutyLocationService.stop(context)
    }
    // Minute ticker for the worked time - on duty only.
    LaunchedEffect(duty?.onDuty) {
        // The loop re-checks duty after every delay and stops once the day is off. A change to
        // onDuty also cancels this effect and launches it again.
        while (duty?.onDuty == true) { delay(60_000); tick++ }
    }

    // Start asks for fine/coarse (+notifications on 13+); a denial shows a message.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true || result[Manifest.permission.ACCESS_COARSE_LOCATION] == true) start(scope, { b: Boolean -> busy = b }, { error = it }, context, token, tracking, { duty = it })
        else error = "Allow location to start your day."
    }

    // A null duty, whether still loading or failed, counts as off duty.
    val onDuty = duty?.onDuty == true
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = if (onDuty) Color(0xFF2E7D32).copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (onDuty) "On duty" else "Not on duty",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // A missing or unparseable startedAt gives null. The text then falls through to
                // the site or tracking lines, even while on duty.
                val startedAt = duty?.startedAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
                val sub = when {
                    onDuty && startedAt != null -> {
                        // Reading tick makes this text recompose each time the minute ticker bumps
                        // it.
                        tick // recompose each minute
                        // Worked time is whole minutes, split into hours and minutes. For example,
                        // a start at 09:05 read at 11:47 gives 162 min, shown as "2 h 42 min".
                        val mins = Duration.between(startedAt.toInstant(), Instant.now()).toMinutes()
                        val h = mins / 60; val m = mins % 60
                        // Seconds and nanos are zeroed so the LocalTime prints as HH:mm, as in
                        // "09:05", in the phone's own time zone.
                        val since = startedAt.atZoneSameInstant(ZoneId.systemDefault())
                            .toLocalTime().withNano(0).withSecond(0)
                        "Started $since · $h h $m min"
                    }
                    // Where the company put you.
                    sites.isNotEmpty() -> "Start your day at " + sites.joinToString(" / ") { it.name }
                    // This line shows only when no work sites are assigned and tracking is on.
                    tracking -> "Your location is shared with your company only after Start day."
                    else -> "Tap Start day when you begin work."
                }
                Text(
                    sub,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
            }
            Spacer(Modifier.width(8.dp))
            // While a call runs, the spinner replaces the button, so Start or End cannot be tapped
            // twice.
            if (busy) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else if (onDuty) {
                // The first End day carries no note. An END_AWAY refusal opens the away dialog
                // instead of showing an error.
                OutlinedButton(onClick = { endDay(scope, { b: Boolean -> busy = b }, { error = it }, context, token, { duty = it }, awayHit = { awayPrompt = it }, setInfo = { info = it }) }) {
                    Text("End day")
                }
            } else {
                Button(onClick = { askConsent = true }) { Text("Start day") }
            }
            }
            error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            info?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // The employee's own attendance log.
            TextButton(onClick = { showAttendance = true }, contentPadding = PaddingValues(0.dp)) {
                Text("My attendance")
            }
        }
    }

    if (showAttendance) {
        MyAttendanceDialog(token = token, onDismiss = { showAttendance = false })
    }

    // End day while away: asks for a note and an approver, then ends the day with them.
    awayPrompt?.let {
        // The warning text is the server's END_AWAY message. Sending runs endDay again, this time
        // with the note and the approver.
        DayRequestDialog(
            title = "End day away from work place",
            warning = it,
            ctaLabel = "End day and send",
            busy = busy,
            onDismiss = { awayPrompt = null },
            onSend = { note, approver -> endDay(scope, { b: Boolean -> busy = b }, { error = it }, context, token, { duty = it }, awayHit = { awayPrompt = it }, setInfo = { info = it }, note = note, approver = approver) },
        )
    }

    // Business accounts are checked first. The plain AlertDialog below is used only when the
    // account is not a business one.
    if (askConsent && HopEngage.isBusiness()) {
        // Business accounts get their own start dialog (the tracking disclosure inside).
        BizStartDayDialog(
            tracking = tracking,
            places = sites.map { it.name },
            onCancel = { askConsent = false },
            onStart = {
                askConsent = false
                if (DutyLocationService.hasLocationPermission(context)) start(scope, { b -> busy = b }, { error = it }, context, token, tracking, { duty = it })
                else {
                    // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so it is requested
                    // only there.
                    val perms = buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    // Starting continues in the permLauncher callback once the system dialog
                    // returns.
                    permLauncher.launch(perms.toTypedArray())
                }
            },
        )
    } else if (askConsent) {
        AlertDialog(
            onDismissRequest = { askConsent = false },
            confirmButton = {
                TextButton(onClick = {
                    askConsent = false
                    if (DutyLocationService.hasLocationPermission(context)) start(scope, { b: Boolean -> busy = b }, { error = it }, context, token, tracking, { duty = it })
                    else {
                        // This is the same permission set as the business dialog. The launcher's
                        // callback starts the day if a location permission is granted.
                        val perms = buildList {
                            add(Manifest.permission.ACCESS_FINE_LOCATION)
                            add(Manifest.permission.ACCESS_COARSE_LOCATION)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        permLauncher.launch(perms.toTypedArray())
                    }
                }) { Text("Start day") }
            },
            dismissButton = { TextButton(onClick = { askConsent = false }) { Text("Cancel") } },
            title = { Text("Start your day?") },
            text = { Text(
                if (tracking) "From Start day until End day, NEXORA shares your location with your company owner, and a notification stays on your phone. Your hours on duty are your attendance. Nothing is shared after End day."
                else "Your hours between Start day and End day are your attendance. Your location is checked only once, when you start, to see that you are at your work place."
            ) },
        )
    }
}

/**
 * Ends the day, with a location fix when the location permission is granted.
 */
private fun endDay(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    token: String,
    setDuty: (DutyStatus) -> Unit,
    awayHit: (String?) -> Unit,
    setInfo: (String?) -> Unit,
    note: String? = null,
    approver: String? = null,
) {
    // The previous error is cleared before the request, so only the latest outcome is shown.
    setBusy(true); setError(null)
    scope.launch {
        // Without the location permission no fix is attempted, and the day is ended with null
        // lat/lng.
        val p = if (DutyLocationService.hasLocationPermission(context)) currentLocation(context) else null
        runCatching { TeamApi.endDay(token, p?.lat, p?.lng, note, approver) }
            .onSuccess { newDuty ->
                setDuty(newDuty)
                // Clears the away prompt so the note dialog closes once the end is accepted.
                awayHit(null)
                DutyLocationService.stop(context) // the location share stops with the day
                // Tell the employee when the ended day still waits for approval.
                setInfo(if (newDuty.pendingApproval) "Day ended. Approval pending from HR / management." else null)
            }
            .onFailure { e ->
                if (e is TeamApiException && e.code == "END_AWAY") awayHit(e.message) else setError(e.message)
            }
        // Runs after either outcome, so the spinner always gives way to a button again.
        setBusy(false)
    }
}

private fun start(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    token: String,
    tracking: Boolean,
    setDuty: (DutyStatus) -> Unit,
) {
    setBusy(true); setError(null)
    scope.launch {
        // Grab a fix before going on duty; a missing fix does not block the start.
        val p = currentLocation(context)
        // Any failure from startDay, including a rejected start, is shown as the error text.
        runCatching {
            TeamApi.startDay(
                token = token,
                lat = p?.lat,
                lng = p?.lng,
                accuracy = p?.accuracy,
                // The mock flag is sent as is - a location is never silently "corrected".
                mock = p?.mock == true,
            )
        }
            .onSuccess { newDuty ->
                setDuty(newDuty)
                // The location service starts only after the server accepted the start, and only
                // when the plan includes live location.
                if (tracking) DutyLocationService.start(context)
            }
            .onFailure { e -> setError(e.message) }
        setBusy(false)
    }
}

/**
 * A one-shot high-accuracy fix, or null when none is available.
 */
@SuppressLint("MissingPermission")
private suspend fun currentLocation(context: Context): Here? = runCatching {
    // A failure inside, such as a missing permission or a provider error, is swallowed by
    // runCatching and yields null.
    val client = LocationServices.getFusedLocationProviderClient(context)
    val loc = client.getCurrentLocation(
        Priority.PRIORITY_HIGH_ACCURACY,
        CancellationTokenSource().token,
    ).await() ?: return null
    // The mock check uses isMock from API 31 (S) and the deprecated isFromMockProvider below it.
    Here(
        lat = loc.latitude,
        lng = loc.longitude,
        accuracy = loc.accuracy,
        mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else @Suppress("DEPRECATION") loc.isFromMockProvider,
    )
}.getOrNull()
