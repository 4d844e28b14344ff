package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlarmOn
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PhonelinkSetup
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.talterel.nexora20.reminders.TodoReminderScheduler
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.delay

@Composable
fun ReminderSetupHost(viewModel: AuthViewModel) {
    val context = LocalContext.current
    val setupDone by viewModel.reminderSetupDone.collectAsState()
    var visible by remember { mutableStateOf(false) }

    LaunchedEffect(setupDone) {
        // Null means the stored flag hasn't loaded yet. Nothing is decided until it is true or
        // false.
        val done = setupDone ?: return@LaunchedEffect
        if (done) {
            visible = false
            return@LaunchedEffect
        }
        // If setupDone changes during this wait, the effect is cancelled and restarted with the
        // new value.
        delay(600)
        val ready = TodoReminderScheduler.reminderPermissionsReady(context)
        // Aggressive OEMs always get the dialog, because their extra step has nothing to check.
        // Everyone else who already has every permission is marked done without seeing it.
        if (ready && !TodoReminderScheduler.isAggressiveOem()) {
            viewModel.markReminderSetupDone()
        } else {
            visible = true
        }
    }

    // Checking setupDone as well hides the dialog as soon as it is marked done, even before
    // visible is reset.
    if (visible && setupDone == false) {
        ReminderSetupDialog(
            onFinished = {
                visible = false
                viewModel.markReminderSetupDone()
            }
        )
    }
}

@Composable
private fun ReminderSetupDialog(onFinished: () -> Unit) {
    val context = LocalContext.current
    // Remembered once so the number of steps stays the same while the dialog is open.
    val includeOem = remember { TodoReminderScheduler.isAggressiveOem() }

    val notifOk = remember { mutableStateOf(TodoReminderScheduler.hasNotificationPermission(context)) }
    val exactOk = remember { mutableStateOf(TodoReminderScheduler.canScheduleExactAlarms(context)) }
    val batteryOk = remember { mutableStateOf(TodoReminderScheduler.isIgnoringBatteryOptimizations(context)) }
    val oemOpened = remember { mutableStateOf(false) }
    val stepIndex = remember { mutableIntStateOf(0) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Grants made in system settings are only seen when the user comes back and the screen
    // resumes, so all three checks are re-read on ON_RESUME.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notifOk.value = TodoReminderScheduler.hasNotificationPermission(context)
                exactOk.value = TodoReminderScheduler.canScheduleExactAlarms(context)
                batteryOk.value = TodoReminderScheduler.isIgnoringBatteryOptimizations(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notifOk.value = granted || TodoReminderScheduler.hasNotificationPermission(context)
    }

    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored. Settings screens don't report a grant, so the state is read
        // again from the system.
        notifOk.value = TodoReminderScheduler.hasNotificationPermission(context)
        exactOk.value = TodoReminderScheduler.canScheduleExactAlarms(context)
        batteryOk.value = TodoReminderScheduler.isIgnoringBatteryOptimizations(context)
    }

    val steps = buildList {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the step is left
        // out, and the other steps move up one index.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            add(
                ReminderSetupStep(
                    title = "Allow notifications",
                    body = "To-Do reminders need notification permission. Without this, alerts never appear — including on the cover screen of a fold phone.",
                    button = if (notifOk.value) "Enabled" else "Allow notifications",
                    icon = Icons.Default.NotificationsActive,
                    granted = notifOk.value
                )
            )
        }
        add(
            ReminderSetupStep(
                title = "Exact reminder time",
                body = "Turn on Alarms & reminders for Nexora so the alert fires at the time you set, not hours later.",
                button = if (exactOk.value) "Enabled" else "Open alarm settings",
                icon = Icons.Default.AlarmOn,
                granted = exactOk.value
            )
        )
        add(
            ReminderSetupStep(
                title = "Unrestricted battery",
                body = "Fold phones and many brands pause closed apps. Allow unrestricted / ignore battery optimization so reminders still fire when Nexora is not open.",
                button = if (batteryOk.value) "Enabled" else "Allow unrestricted battery",
                icon = Icons.Default.BatteryChargingFull,
                granted = batteryOk.value
            )
        )
        if (includeOem) {
            add(
                ReminderSetupStep(
                    title = "Never sleep this app",
                    body = "On Samsung and similar phones, also set Nexora to Never sleeping / Autostart. On a fold, allow Nexora on the cover screen if you use the outer display.",
                    button = if (oemOpened.value) "Opened" else "Open phone battery settings",
                    icon = Icons.Default.PhonelinkSetup,
                    granted = oemOpened.value
                )
            )
        }
    }

    // steps is rebuilt on every recomposition, so its size is a key alongside the four flags that
    // decide which steps count as granted.
    LaunchedEffect(notifOk.value, exactOk.value, batteryOk.value, oemOpened.value, steps.size) {
        if (steps.isEmpty()) {
            onFinished()
            return@LaunchedEffect
        }
        // The index only moves forward. If the user has advanced past a step that later becomes
        // ungranted, they are not sent back. Example: steps [notifications granted, exact pending,
        // battery pending] give firstPending = 1.
        val firstPending = steps.indexOfFirst { !it.granted }
        if (firstPending == -1) {
            // The fully granted state stays on screen briefly. If any key changes during the wait,
            // the effect restarts before finishing.
            delay(350)
            onFinished()
            return@LaunchedEffect
        }
        if (firstPending > stepIndex.intValue) {
            stepIndex.intValue = firstPending
        }
    }

    // coerceIn throws when its minimum exceeds its maximum, so the upper bound is floored at 0;
    // with no steps the range is 0..0 instead of 0..-1.
    val safeIndex = stepIndex.intValue.coerceIn(0, (steps.size - 1).coerceAtLeast(0))
    // With an empty list nothing is drawn here; the effect above calls onFinished for that case.
    val step = steps.getOrNull(safeIndex) ?: return

    // Back and outside taps are ignored. Only Skip or granting every step closes the dialog.
    Dialog(
        onDismissRequest = { /* user must complete or skip */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 4.dp
        ) {
            Column(modifier = Modifier.padding(22.dp)) {
                Text(
                    "Set up To-Do reminders",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Step ${safeIndex + 1} of ${steps.size} — needed so alerts work after install, even when the app is closed.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(14.dp))
                // Example: with 4 steps, index 1 gives (1 + 1) / 4 = 0.5. The divisor is floored
                // at 1 so an empty list never divides by zero.
                LinearProgressIndicator(
                    progress = { (safeIndex + 1f) / steps.size.coerceAtLeast(1) },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(18.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (step.granted) Icons.Default.CheckCircle else step.icon,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(step.title, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    step.body,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = {
                        when (step.title) {
                            "Allow notifications" -> {
                                if (android.os.Build.VERSION.SDK_INT >=
                                    android.os.Build.VERSION_CODES.TIRAMISU &&
                                    !notifOk.value
                                ) {
                                    notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                }
                            }
                            "Exact reminder time" -> {
                                if (!exactOk.value) {
                                    // A launch failure is swallowed. exactOk stays false and the
                                    // button stays enabled, so the user can try again.
                                    try {
                                        settingsLauncher.launch(
                                            TodoReminderScheduler.exactAlarmSettingsIntent(context)
                                        )
                                    } catch (_: Throwable) {
                                    }
                                }
                            }
                            "Unrestricted battery" -> {
                                if (!batteryOk.value) {
                                    val opened = try {
                                        settingsLauncher.launch(
                                            TodoReminderScheduler.batteryOptimizationExemptionIntent(context)
                                        )
                                        true
                                    } catch (_: Throwable) {
                                        false
                                    }
                                    // Fall back to the app details screen if the exemption screen can't be opened.
                                    if (!opened) {
                                        try {
                                            settingsLauncher.launch(
                                                TodoReminderScheduler.appDetailsSettingsIntent(context)
                                            )
                                        } catch (_: Throwable) {
                                        }
                                    }
                                }
                            }
                            else -> {
                                // Whether the OEM setting was changed can't be read back, so the
                                // step counts as done once the button is pressed, even if the
                                // launch below throws.
                                oemOpened.value = true
                                try {
                                    settingsLauncher.launch(
                                        TodoReminderScheduler.oemAutostartIntent(context)
                                    )
                                } catch (_: Throwable) {
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !step.granted,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(step.button)
                }

                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Skipping marks setup done through onFinished, so the host won't show the
                    // dialog again.
                    TextButton(onClick = onFinished) { Text("Skip for now") }
                    // Next appears only once the current step is granted and more steps follow.
                    // Pending steps must be granted or skipped.
                    if (step.granted && safeIndex < steps.lastIndex) {
                        OutlinedButton(
                            onClick = { stepIndex.intValue = (safeIndex + 1).coerceAtMost(steps.lastIndex) },
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Next step") }
                    }
                }
            }
        }
    }
}
