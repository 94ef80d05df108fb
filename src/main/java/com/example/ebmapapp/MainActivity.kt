/*
 * Builds a Compose app that lists circuits and, once one is picked, shows a map screen that lays
 * that circuit's bitmap over a blank map, records a GPS trace while recording is on, and writes
 * the trace as GPX on exit. MainNavigation keeps the chosen circuit and the current screen in
 * remembered state and swaps between CircuitListScreen and MapScreen. Inside MapScreen, the
 * permission and recording flags drive an effect that registers and removes fused location
 * updates. Each fix is appended to a shared point list and adds its haversine distance to a
 * running total, and that list feeds the polyline, the distance label and saveGpxToFile.
 */
package com.example.ebmapapp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.GroundOverlay
import com.google.maps.android.compose.GroundOverlayPosition
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Hosts the whole UI; the activity keeps no fields, and all navigation lives in Compose state
 * under MainNavigation.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainNavigation() }
    }
}

@Composable
fun MainNavigation() {
    // Starts on the circuit list; remember keeps this across recomposition only, so recreating the
    // activity returns to the list.
    var currentScreen: Screen by remember { mutableStateOf<Screen>(Screen.CircuitList) }
    var selectedCircuit: MapSheet? by remember { mutableStateOf<MapSheet?>(null) }

    when (currentScreen) {
        is Screen.CircuitList -> {
            // The circuit is set before the screen switches, so the Map branch finds it non-null.
            CircuitListScreen { circuit ->
                selectedCircuit = circuit
                currentScreen = Screen.Map
            }
        }
        is Screen.Map -> {
            // With no circuit set, the Map branch draws nothing; going back only changes the
            // screen and leaves selectedCircuit as it was.
            selectedCircuit?.let { circuit ->
                MapScreen(initialCircuit = circuit, onBack = { currentScreen = Screen.CircuitList })
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CircuitListScreen(onCircuitSelected: (MapSheet) -> Unit) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(title = { Text("Select a Circuit") })
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // One card per entry of MapRegistry.maps, in registry order; a tap anywhere on the
            // card hands that entry to the caller.
            items(MapRegistry.maps) { circuit ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .clickable { onCircuitSelected(circuit) },
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    Text(
                        text = circuit.name,
                        modifier = Modifier.padding(20.dp),
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            }
        }
    }
}

// Moves the camera to one current fix of the fused location provider; without a fix it stays.
@SuppressLint("MissingPermission")
suspend fun followLocation(context: Context, cameraPositionState: CameraPositionState) {
    // await suspends until the Task completes, and a null Location returns early without touching
    // the camera.
    val location = LocationServices.getFusedLocationProviderClient(context)
        .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await() ?: return
    // newLatLng only recentres and keeps the current zoom.
    cameraPositionState.animate(update = CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
}

private fun saveGpxToFile(context: Context, points: List<LatLng>) {
    // An empty trace writes no file and shows no toast.
    if (points.isEmpty()) return

    // The name has one-second resolution, so two saves in the same second share a name and
    // writeText replaces the earlier file.
    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    val fileName = "trace_$timestamp.gpx"

    // This is the app-specific external Documents directory, so no storage permission is requested
    // for it.
    val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
    val file = File(directory, fileName)

    // Every point becomes one trkpt with only lat and lon, with no time or elevation, in a single
    // segment; Double interpolation always writes a dot as the decimal separator, whatever the
    // locale.
    val gpxContent = StringBuilder().apply {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<gpx version="1.1" creator="EBMapApp" xmlns="http://www.topografix.com/GPX/1/1">""")
        appendLine("""  <trk>""")
        appendLine("""    <name>Track $timestamp</name>""")
        appendLine("""    <trkseg>""")
        points.forEach { point ->
            appendLine("""      <trkpt lat="${point.latitude}" lon="${point.longitude}" />""")
        }
        appendLine("""    </trkseg>""")
        appendLine("""  </trk>""")
        append("""</gpx>""")
    }.toString()

    // Any exception from the write is shown as a short toast and swallowed, so the caller carries
    // on.
    try {
        file.writeText(gpxContent)
        Toast.makeText(context, "Path saved to Documents folder", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error saving path", Toast.LENGTH_SHORT).show()
    }
}

@SuppressLint("MissingPermission")
@Composable
fun MapScreen(initialCircuit: MapSheet, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // System back takes the same path as the on-screen Back button.
    BackHandler(onBack = onBack)

    var isMapsInitialized by remember { mutableStateOf(false) }
    // The callback flips isMapsInitialized, which gates decoding the overlay below, since the
    // bitmap factory is used only after Maps is ready.
    LaunchedEffect(Unit) {
        MapsInitializer.initialize(context, MapsInitializer.Renderer.LATEST) { isMapsInitialized = true }
    }

    // Seeded from the current grant, so a user who already allowed location is not asked again.
    var locationPermissionGranted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    // After startup, only this result updates the flag, and a denial sets it to false.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        locationPermissionGranted = isGranted
    }

    // Asks once when the screen first composes; later requests come from the Record and Follow Me
    // buttons.
    LaunchedEffect(Unit) {
        if (!locationPermissionGranted) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    var currentCircuit by remember { mutableStateOf(initialCircuit) }
    var isMapsMenuExpanded by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    // Snapshot list, so each added point recomposes the polyline; both the list and the total
    // persist across stop and start, so a new recording extends the same trace.
    val pathPointsList = remember { mutableStateListOf<LatLng>() }
    val totalDistanceMeters = remember { mutableDoubleStateOf(0.0) }

    // Keyed on both flags: stopping or losing permission disposes the registration, and starting
    // again builds a fresh client and callback.
    DisposableEffect(locationPermissionGranted, isRecording) {
        if (locationPermissionGranted && isRecording) {
            val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            // High-accuracy fixes about every 1000 ms, accepted as often as every 500 ms when they
            // are available.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setMinUpdateIntervalMillis(500)
                .build()

            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Only the newest location in a batched result is used; earlier fixes in the
                    // same batch are dropped.
                    locationResult.lastLocation?.let { location ->
                        val latLng = LatLng(location.latitude, location.longitude)
                        // The first point has no predecessor, so distance starts counting from the
                        // second fix.
                        if (pathPointsList.isNotEmpty()) {
                            totalDistanceMeters.doubleValue += pathPointsList.last().distanceTo(latLng)
                        }
                        pathPointsList.add(latLng)
                    }
                }

                // Haversine great-circle distance in meters
                private fun LatLng.distanceTo(other: LatLng): Double {
                    val R = 6371e3 // Radius of Earth in meters
                    val phi1 = latitude * PI / 180
                    val phi2 = other.latitude * PI / 180
                    val deltaPhi = (other.latitude - latitude) * PI / 180
                    val deltaLambda = (other.longitude - longitude) * PI / 180

                    // Example: two points 0.001° of latitude apart on one meridian give deltaPhi ≈
                    // 1.745e-5 rad, a ≈ 7.6e-11, c ≈ 1.745e-5, and R·c ≈ 111.2 m.
                    val a = sin(deltaPhi / 2).pow(2.0) +
                            cos(phi1) * cos(phi2) *
                            sin(deltaLambda / 2).pow(2.0)
                    // The atan2 form stays accurate for tiny a, where c is about 2·sqrt(a).
                    val c = 2 * atan2(sqrt(a), sqrt(1 - a))

                    return R * c
                }
            }

            // Callbacks run on the main looper, so the snapshot list and the double state are
            // changed on the UI thread.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )

            // Removal must use the same callback instance that was registered, or updates would
            // keep arriving.
            onDispose {
                fusedLocationClient.removeLocationUpdates(locationCallback)
            }
        } else {
            // The idle branch still has to return a dispose result for the effect.
            onDispose { }
        }
    }

    // Decoded again whenever the circuit changes or Maps finishes initialising; any exception,
    // such as a missing asset, gives null, which shows the not-found text instead of the map.
    val customMapOverlay = remember(isMapsInitialized, currentCircuit) {
        try {
            if (!isMapsInitialized) null
            else context.assets.open(currentCircuit.fileName).use {
                val bitmap = BitmapFactory.decodeStream(it)
                BitmapDescriptorFactory.fromBitmap(bitmap)
            }
        } catch (e: Exception) {
            null
        }
    }

    // This start position is read only on first composition; later circuit switches are handled by
    // the effect below.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(currentCircuit.center, currentCircuit.initialZoom)
    }

    // Runs on entry, animating to the same start, and on each menu choice, recentring and
    // resetting the zoom to that circuit's initial value.
    LaunchedEffect(currentCircuit) {
        cameraPositionState.animate(update = CameraUpdateFactory.newLatLngZoom(currentCircuit.center, currentCircuit.initialZoom))
    }

    // MapType.NONE hides the base tiles, so only the circuit bitmap shows; the camera target stays
    // inside lockdownBounds and zoom stays within 12 to 18. It is rebuilt when the permission or
    // circuit changes, which turns the my-location layer on once granted.
    val mapProperties by remember(locationPermissionGranted, currentCircuit) {
        mutableStateOf(MapProperties(
            mapType = MapType.NONE,
            isMyLocationEnabled = locationPermissionGranted,
            latLngBoundsForCameraTarget = currentCircuit.lockdownBounds,
            minZoomPreference = 12f,
            maxZoomPreference = 18f
        ))
    }

    // The built-in location button is off; the Follow Me button does that job.
    val mapUiSettings by remember { mutableStateOf(MapUiSettings(
        compassEnabled = true,
        myLocationButtonEnabled = false,
        zoomControlsEnabled = false
    )) }

    Scaffold(modifier = modifier.fillMaxSize()) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            // The map is composed only once an overlay exists, so the fallback text shows until
            // Maps has initialised and the asset has decoded.
            customMapOverlay?.let {
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                    properties = mapProperties,
                    uiSettings = mapUiSettings
                ) {
                    // Placed on the circuit's center with its width and height in meters, turned
                    // by its bearing.
                    GroundOverlay(
                        position = GroundOverlayPosition.create(
                            currentCircuit.center,
                            currentCircuit.widthMeters,
                            currentCircuit.heightMeters
                        ),
                        image = it,
                        bearing = currentCircuit.bearing
                    )

                    // A line needs at least two points; toList passes a copy, so later additions
                    // do not change the list the map already holds.
                    if (pathPointsList.size >= 2) {
                        Polyline(
                            points = pathPointsList.toList(),
                            color = Color.Red,
                            geodesic = true,
                            width = 8f
                        )
                    }
                }
            } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Map file not found: ${currentCircuit.fileName}", color = Color.Gray)
            }

            Box(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Button(onClick = onBack, modifier = Modifier.align(Alignment.TopStart)) {
                    Text("← Back")
                }
                Box(modifier = Modifier.align(Alignment.TopEnd)) {
                    Button(onClick = { isMapsMenuExpanded = true }) {
                        Text("Maps ⌄")
                    }
                    DropdownMenu(expanded = isMapsMenuExpanded, onDismissRequest = { isMapsMenuExpanded = false }) {
                        // Choosing a circuit only swaps currentCircuit; the recorded trace and
                        // distance carry over unchanged.
                        MapRegistry.maps.forEach { circuit ->
                            DropdownMenuItem(text = { Text(circuit.name) }, onClick = {
                                currentCircuit = circuit
                                isMapsMenuExpanded = false
                            })
                        }
                    }
                }
            }

            Column(modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                // Without permission the button asks for it instead of toggling, so recording
                // starts only on a later tap.
                Button(onClick = {
                    if (locationPermissionGranted) {
                        isRecording = !isRecording
                    } else {
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                }) {
                    Text(if (isRecording) "Stop Recording" else "Start Recording")
                }
                Spacer(modifier = Modifier.height(8.dp))
                // A one-shot recentre in a coroutine tied to this composition; it does not keep
                // tracking.
                Button(onClick = {
                    if (locationPermissionGranted) coroutineScope.launch {
                        followLocation(context, cameraPositionState)
                    } else {
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                }) {
                    Text("Follow Me")
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Saves whatever trace exists, even mid-recording, then finishes the activity when
                // the context is one; an empty trace writes nothing.
                Button(onClick = {
                    saveGpxToFile(context, pathPointsList)
                    (context as? ComponentActivity)?.finish()
                }) {
                    Text("Exit App")
                }
            }

            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Meters become kilometres with two decimals, so 1234.5 m shows as 1.23 km, with
                // the decimal separator following the default locale.
                Text(
                    text = String.format(Locale.getDefault(), "%.2f km", totalDistanceMeters.doubleValue / 1000.0),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
