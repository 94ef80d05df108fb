package com.example.ebmapapp

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

sealed class Screen {
    object CircuitList : Screen()
    object Map : Screen()
}

// A circuit's map sheet: an image in assets laid on the map at center, sized in meters and rotated by
// bearing; the camera target stays inside lockdownBounds.
data class MapSheet(
    val name: String,
    val fileName: String,
    val center: LatLng,
    val initialZoom: Float,
    val lockdownBounds: LatLngBounds,
    val widthMeters: Float,
    val heightMeters: Float,
    val bearing: Float
)

/**
 * Each LatLngBounds takes southwest then northeast and must hold its sheet's center. Bearing is in
 * degrees, so 350 turns the sheet 10° the other way from 12.
 */
object MapRegistry {
    /**
     * Order matters: the tests take maps[0] as Lakeside and maps[1] as Forest.
     */
    val maps = listOf(
        MapSheet(
            name = "Lakeside Circuit",
            fileName = "lakeside.png",
            center = LatLng(47.3660, 8.5450),
            initialZoom = 15f,
            lockdownBounds = LatLngBounds(LatLng(47.3560, 8.5300), LatLng(47.3760, 8.5600)),
            widthMeters = 1200f,
            heightMeters = 900f,
            bearing = 12f
        ),
        MapSheet(
            name = "Forest Circuit",
            fileName = "forest.png",
            center = LatLng(47.4020, 8.6010),
            initialZoom = 16f,
            lockdownBounds = LatLngBounds(LatLng(47.3940, 8.5900), LatLng(47.4100, 8.6120)),
            widthMeters = 800f,
            heightMeters = 1000f,
            bearing = 350f
        )
    )
}
