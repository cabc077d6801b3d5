/*
 * Lets the page check for and start app updates. check always resolves with installer and
 * available, adding versionCode only when Play answers, so a failed lookup looks like no update.
 * update tries the immediate Play flow and opens the store listing when the build is not from
 * Play, the lookup fails, or start returns false. manager and flow are created in load and used by
 * both methods.
 */
package org.obnerex.messenger;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;

// A Play-installed build updates through the in-app immediate flow; otherwise the store listing is opened.
@CapacitorPlugin(name = "StoreUpdate")
public class StoreUpdate extends Plugin {

    private AppUpdateManager manager;
    private ActivityResultLauncher<IntentSenderRequest> flow;

    @Override
    public void load() {
        manager = AppUpdateManagerFactory.create(getContext());
        // The launcher is registered once when the plugin loads and handed to every update flow.
        flow = bridge.registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {} // the result is not used
        );
    }

    /**
     * API 30 and later use the install source info, older releases use the deprecated call, and
     * any failure gives null, which fromPlay treats as not from Play.
     */
    private String installerPackage() {
        PackageManager packages = getContext().getPackageManager();
        String self = getContext().getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return packages.getInstallSourceInfo(self).getInstallingPackageName();
            }
            return legacyInstaller(packages, self);
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static String legacyInstaller(PackageManager packages, String self) {
        return packages.getInstallerPackageName(self);
    }

    @PluginMethod
    public void check(PluginCall call) {
        String installer = installerPackage();
        JSObject result = new JSObject();
        result.put("installer", StoreRules.installer(installer));
        // Defaults to false, so the early return and the failure path both report no update.
        result.put("available", false);
        if (!StoreRules.fromPlay(installer)) {
            call.resolve(result);
            return;
        }
        manager
            .getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                result.put("available", StoreRules.offered(info.updateAvailability()));
                result.put("versionCode", info.availableVersionCode());
                call.resolve(result);
            })
            .addOnFailureListener(error -> {
                Logger.warn("StoreUpdate", "check: " + error.getMessage());
                // A failed lookup is logged and still resolves, never rejects.
                call.resolve(result);
            });
    }

    @PluginMethod
    public void update(PluginCall call) {
        if (!StoreRules.fromPlay(installerPackage())) {
            openStore();
            call.resolve();
            return;
        }
        manager
            .getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                // Any refusal from start falls back to the store listing; the call resolves either
                // way.
                if (!start(info)) openStore();
                call.resolve();
            })
            .addOnFailureListener(error -> {
                openStore();
                call.resolve();
            });
    }

    // Only the immediate flow is used.
    private boolean start(AppUpdateInfo info) {
        // An update must be offered and the immediate type allowed before the flow is tried.
        if (!StoreRules.offered(info.updateAvailability())) return false;
        if (!info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return false;
        try {
            // True when Play started the flow; false sends the caller to the store listing.
            return manager.startUpdateFlowForResult(
                info,
                flow,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
            );
        } catch (RuntimeException error) {
            // The caller falls back to opening the store listing.
            Logger.warn("StoreUpdate", "update: " + error.getMessage());
            return false;
        }
    }

    // Opens the Play listing in the store app, or on the web when no store app handles it.
    private void openStore() {
        String self = getContext().getPackageName();
        // The market URI is pinned to the Play app; FLAG_ACTIVITY_NEW_TASK lets the plugin context
        // start it.
        Intent store = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + self)
        ).setPackage(StoreRules.PLAY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(store);
            return;
        } catch (ActivityNotFoundException none) {
            // No store app: try the web listing.
        }
        try {
            // Not pinned to a package, so any app that handles the https link can open it.
            getContext().startActivity(
                new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + self)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        } catch (ActivityNotFoundException nowhere) {
            Logger.warn("StoreUpdate", "no store or browser");
        }
    }
}
