package com.elranix.glamble.Utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.elranix.glamble.NVM_device;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Flags rooted devices and running mock-location apps in the NVM_device singleton.
 */
public class Root
{
    private static final String TAG = Root.class.getSimpleName();
    private static final boolean DEBUG_ACTIVE = true;

    /**
     * The checks run on a background thread. Both flags are reset to false first, so readers see
     * false until this thread has finished.
     */
    public static void checkDeviceRoot(final Context context)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                NVM_device.getInstance().setSpoofingWarning(false);
                NVM_device.getInstance().setDeviceRooted(false);

                Root root = new Root();

                if (root.isDeviceRooted())
                    NVM_device.getInstance().setDeviceRooted(true);

                if (root.areThereMockApplications(context)) {
                    NVM_device.getInstance().setSpoofingWarning(true); // Mock locations
                    if (DEBUG_ACTIVE)
                        Log.e(TAG, "MOCK LOCATIONS were found!");
                }
            }
        });

        t.start();
    }

    private boolean areThereMockApplications(Context context)
    {
        List<String> runningProcesses = new LinkedList<>();

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 200 running services are inspected.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(200);

        for (ActivityManager.RunningServiceInfo service: services) {
            String processName = service.process.toLowerCase();

            // Process names are lowercased and matched by substring. The list keeps each name as
            // given, less a ':' suffix, so that it can equal the package name.
            if(processName.contains("mock") || processName.contains("gps") || processName.contains("location") || processName.contains("fake") ||  processName.contains("spoof")) {
                runningProcesses.add(service.process.split(":")[0]);
                if(DEBUG_ACTIVE) Log.e(TAG, "Suspected spoofing application detected: " + processName);
            }
        }

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        int numberMockLocationApps = 0;

        for (ApplicationInfo applicationInfo : packages) {
            try {
                // A package can disappear between listing and lookup. That case is logged and
                // skipped.
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);

                String[] requestedPermissions = packageInfo.requestedPermissions;
                if(requestedPermissions != null) {
                    for (String permissionInfo : requestedPermissions) {
                        if(permissionInfo.equals(Manifest.permission.ACCESS_MOCK_LOCATION) && !applicationInfo.packageName.equals(context.getPackageName())) {
                            // An app counts only if it requests ACCESS_MOCK_LOCATION, is not this
                            // app, and its package name equals one of the matched process names.
                            if (runningProcesses.contains(applicationInfo.packageName)) {
                                Log.e(TAG, "Spoofing application detected: " + applicationInfo.packageName);
                                numberMockLocationApps++;
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Name not found: ", e);
            }
        }

        return (numberMockLocationApps > 0);
    }

    /*
    * The method isDeviceRooted() tries to determine whether the device is rooted or not,
    * and it is a combination of two checks.
    * */
    private boolean isDeviceRooted()
    {
        // This short-circuits, so the file check is skipped when the build tags already match.
        return (checkRootMethod1() || checkRootMethod2());
    }
    /*
    * Checks whether the build tags show the system was signed with test keys.
    * */
    private boolean checkRootMethod1()
    {
        String buildTags = Build.TAGS;

        // Null tags count as not rooted.
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    /*
    * Checks whether the Superuser APK exists on the device
    * */
    private boolean checkRootMethod2()
    {
        try {
            File f = new File("/system/app/Superuser.apk");
            return f.exists();
        } catch (Exception e) {
            // Any exception here, such as a SecurityException, is logged and treated as the file
            // being absent.
            Log.e(TAG, "File exist error", e);
        }

        return false;
    }
}
