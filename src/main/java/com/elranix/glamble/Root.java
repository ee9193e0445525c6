/*
 * Checks on a background thread whether the device looks rooted and whether a location-spoofing
 * app is running, and records both as flags on NVM_device. Both flags are reset to false first and
 * set true only when a check finds something, so readers see false until the thread finishes.
 * Rooting is judged from the build tags or a file at /system/app/Superuser.apk. Spoofing requires
 * a running service whose process name matches a keyword and whose package requests the mock
 * location permission.
 */
package com.elranix.glamble;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

class Root {
    private static final String TAG = "Root";
    private static final boolean DEBUG_ACTIVE = true;

    /**
     * Returns at once; the results appear on the NVM_device flags later.
     */
    static void checkDeviceRoot(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                NVM_device.getInstance().setSpoofingWarning(false);
                NVM_device.getInstance().setDeviceRooted(false);

                Root rd = new Root();

                if (rd.isDeviceRooted()) {
                    NVM_device.getInstance().setDeviceRooted(true);
                }
                if (rd.areThereMockApplications(context)) {
                    NVM_device.getInstance().setSpoofingWarning(true);
                    Log.e(TAG, "MOCK LOCATIONS were found!");
                }
            }
        });
        t.start();
    }

    private boolean areThereMockApplications(Context context) {
        List<String> suspects = new LinkedList<>();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //main loop
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(200)) {
            String lowercaseProcess = service.process.toLowerCase();
            // Matching uses the lowercased name, but the original case is stored. For example,
            // "com.x.FakeGPS:svc" matches "fake" and "gps" and is added once as "com.x.FakeGPS".
            if (lowercaseProcess.contains("mock")
                    || lowercaseProcess.contains("gps")
                    || lowercaseProcess.contains("location")
                    || lowercaseProcess.contains("fake")
                    || lowercaseProcess.contains("spoof"))
            {
                // The process name as given, less a ':' suffix, so that it can equal the package name.
                suspects.add(service.process.split(":")[0]);
                Log.e(TAG, "Suspected spoofing application detected: " + lowercaseProcess);
            }
        }

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        int spoofingAppCount = 0;

        for (ApplicationInfo packageInfo : packages) {
            try {
                // A package counts only if it requests the mock location permission, is not this
                // app, and matched a running service's process name above.
                PackageInfo info = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] permissions = info.requestedPermissions;
                if (permissions != null) {
                    for (String permission : permissions) {
                        if (permission.equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !packageInfo.packageName.equals(context.getPackageName())
                                && suspects.contains(packageInfo.packageName))
                        {
                            Log.e(TAG, "Spoofing application detected: " + packageInfo.packageName);
                            // A package that lists the permission twice is counted twice, but only
                            // a count above zero matters.
                            spoofingAppCount++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be looked up by name is logged and skipped.
                Log.e(TAG, "Name not found: ", e);
            }
        }

        return spoofingAppCount > 0;
    }

    private boolean isDeviceRooted() {
        // Short-circuits, so the file check runs only when the build tags do not match.
        return checkRootMethod1() || checkRootMethod2();
    }

    private boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // A null Build.TAGS counts as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean checkRootMethod2() {
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            // An exception from the file check, such as a SecurityException from exists(), is
            // logged and treated as not rooted.
            Log.e(TAG, "File exist error", e);
        }
        return false;
    }
}
