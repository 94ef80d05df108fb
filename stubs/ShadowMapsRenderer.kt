// Stand-in for the maps renderer of the Google Play services app, which Robolectric does not have.
// play-services-maps fetches the renderer through zzcc.zza; this shadow hands back a creator whose
// factories wrap their arguments and whose map view delivers a FakeMap. It draws nothing.
package stubs

import android.content.Context
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.view.View
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IMapViewDelegate
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// An object of the given interface whose calls go to handler; a null answer becomes null, 0 or false.
fun <T> proxy(type: Class<T>, handler: (Method, Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args[0]
            "toString" -> type.name
            else -> handler(method, args ?: emptyArray()) ?: method.returnType.takeIf { it.isPrimitive && it != Void.TYPE }
                ?.let { java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(it, 1), 0) }
        }
    })

// The map: keeps its camera, the ground overlays (with the arguments of each later call on them),
// the polylines and the last arguments of every other call.
class FakeMap {
    var camera = CameraPosition.fromLatLngZoom(LatLng(0.0, 0.0), 0f)
    val overlays = mutableListOf<Pair<GroundOverlayOptions, MutableList<List<Any?>>>>()
    val polylines = mutableListOf<PolylineOptions>()
    val calls = mutableMapOf<String, List<Any?>>()

    val delegate: IGoogleMapDelegate = proxy(IGoogleMapDelegate::class.java) { method, args ->
        when (method.name) {
            "getCameraPosition" -> camera
            "getUiSettings" -> proxy(method.returnType) { _, _ -> null }
            "moveCamera", "animateCamera", "animateCameraWithCallback", "animateCameraWithDurationAndCallback" -> {
                val update = ObjectWrapper.unwrap(args[0] as IObjectWrapper) as List<*>
                // Every camera update, animated or not, lands at once, unlike a real map, which
                // moves over time.
                camera = update[0] as? CameraPosition
                    ?: CameraPosition(update[0] as LatLng, update.getOrNull(1) as? Float ?: camera.zoom, camera.tilt, camera.bearing)
                // The cancelable callback's onFinish is transaction 1.
                if (args.size > 1) (args.last() as IInterface).asBinder().transact(1, Parcel.obtain(), null, 0)
                null
            }
            "addGroundOverlay" -> mutableListOf<List<Any?>>().let { later ->
                overlays += args[0] as GroundOverlayOptions to later
                proxy(method.returnType) { _, overlayArgs -> later += overlayArgs.toList(); null }
            }
            "addPolyline" -> {
                polylines += args[0] as PolylineOptions
                proxy(method.returnType) { _, _ -> null }
            }
            else -> { calls[method.name] = args.toList(); null }
        }
    }
}

@Implements(className = "com.google.android.gms.maps.internal.zzcc", isInAndroidSdk = false)
class ShadowMapsRenderer {
    companion object {
        private val maps = WeakHashMap<Context, FakeMap>()

        // The map last handed out in the running application.
        val map: FakeMap? get() = maps[RuntimeEnvironment.getApplication()]

        @JvmStatic
        @Implementation
        fun zza(context: Context, renderer: MapsInitializer.Renderer?): Any =
            proxy(Class.forName("com.google.android.gms.maps.internal.zzf")) { method, _ ->
                when (method.returnType) {
                    IMapViewDelegate::class.java -> mapView(context)
                    else -> if (IInterface::class.java.isAssignableFrom(method.returnType))
                        proxy(method.returnType) { _, args -> ObjectWrapper.wrap(args.toList()) } else null
                }
            }

        private fun mapView(context: Context): IMapViewDelegate {
            val map = FakeMap().also { maps[RuntimeEnvironment.getApplication()] = it }
            val view = View(context)
            return proxy(IMapViewDelegate::class.java) { method, args ->
                when (method.name) {
                    "getView" -> ObjectWrapper.wrap(view)
                    "getMapAsync" -> Handler(Looper.getMainLooper()).post { (args[0] as zzat).zzb(map.delegate) }
                    else -> null
                }
            }
        }
    }
}
