/*
 * Stand-in for Google's map renderer, which Google Play services draws and Robolectric lacks, for
 * the tests and the start under Robolectric only. With its shadow of SupportMapFragment
 * (@Config(shadows = GoogleMapStandIn.ShadowSupportMapFragment.class, instrumentedPackages =
 * "com.google.android.gms.maps")), getMapAsync hands the app a real GoogleMap whose delegate keeps
 * what the app does to it: markers with their titles, positions, icons and drag flags, camera
 * moves, the zoom cap and the long-click and marker-drag listeners. CameraUpdateFactory and
 * BitmapDescriptorFactory get delegates of the same kind. Nothing is drawn.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzax;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleMapStandIn {
    /** The map last handed to an app. */
    public static GoogleMapStandIn map;

    public static class Marker {
        public String title;
        public LatLng position;
        public Object icon;
        public boolean draggable;
        zzah delegate;
    }

    public final List<Marker> markers = new ArrayList<>();
    /** Camera moves, each as the factory call that made it: its name and arguments. */
    public final List<List<Object>> camera = new ArrayList<>();
    public float maxZoom = Float.NaN;
    public boolean myLocation;
    zzar longClick;
    zzax drag;

    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            GoogleMapStandIn standIn = new GoogleMapStandIn();
            map = standIn;
            GoogleMap googleMap = new GoogleMap(standIn.delegate());
            // Each call here builds a new map and replaces map, where the real fragment hands
            // repeated callers the same GoogleMap; the callback still runs later on the main
            // looper, as with the real one.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
        }
    }

    GoogleMapStandIn() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> {
            List<Object> move = new ArrayList<>();
            move.add(name);
            if (args != null)
                move.addAll(Arrays.asList(args));
            return ObjectWrapper.wrap(move);
        }));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (name, args) -> ObjectWrapper.wrap(args == null ? name : args[0])));
    }

    interface Calls {
        Object call(String name, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Calls calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> {
                    if (method.getName().equals("asBinder"))
                        return null;
                    Object result = calls.call(method.getName(), args);
                    if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
                        return method.getReturnType() == boolean.class ? false : method.getReturnType() == float.class ? 0f : 0;
                    return result;
                });
    }

    IGoogleMapDelegate delegate() {
        return proxy(IGoogleMapDelegate.class, (name, args) -> {
            switch (name) {
                case "addMarker":
                    return addMarker((MarkerOptions) args[0]);
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                case "moveCamera":
                    camera.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    return null;
                case "setMaxZoomPreference":
                    maxZoom = (Float) args[0];
                    return null;
                case "setMyLocationEnabled":
                    myLocation = (Boolean) args[0];
                    return null;
                case "setOnMapLongClickListener":
                    longClick = (zzar) args[0];
                    return null;
                case "setOnMarkerDragListener":
                    drag = (zzax) args[0];
                    return null;
                // Any other map call is ignored here and gets null, false or zero back, where the
                // real map acts on it, for example by showing the location layer or returning the
                // camera position.
                default:
                    return null;
            }
        });
    }

    zzah addMarker(MarkerOptions options) {
        Marker marker = new Marker();
        marker.title = options.getTitle();
        marker.position = options.getPosition();
        marker.icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zza());
        marker.draggable = options.isDraggable();
        marker.delegate = proxy(zzah.class, (name, args) -> {
            switch (name) {
                case "zzj": // getPosition
                    return marker.position;
                case "zzm": // getTitle
                    return marker.title;
                case "zzr": // setDraggable
                    marker.draggable = (Boolean) args[0];
                    return null;
                case "zzF": // isDraggable
                    return marker.draggable;
                case "zzg": // hashCode
                    return System.identityHashCode(marker);
                // Any other marker call is ignored here, so a removed marker stays in markers and
                // keeps its fields, unlike the real Marker.
                default:
                    return null;
            }
        });
        markers.add(marker);
        return marker.delegate;
    }

    /** A long press on the map at the point. */
    public void longPress(LatLng point) throws Exception {
        if (longClick != null)
            longClick.zzb(point);
    }

    /** The user drags the marker to the point and lets go. */
    public void dragTo(Marker marker, LatLng point) throws Exception {
        drag.zzd(marker.delegate);
        marker.position = point;
        drag.zzb(marker.delegate);
        drag.zzc(marker.delegate);
    }
}
