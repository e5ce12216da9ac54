/*
 * Requests the storage runtime permissions through Dexter and reports the outcome to an optional
 * PermissionCallback, using DialogHelper dialogs to explain a request or to send the user to the
 * app settings. requestStoragePermission is the entry point: below API 23, or when the permissions
 * are already held and a callback exists, it reports granted at once; otherwise it shows the
 * explanation dialog first or asks the system directly. checkPermissions reads the system's answer
 * and loops back through requestPermissions for a denial that can still be asked, or opens
 * showRationale for a permanent one; requestPermission, used for a single permission, branches
 * between the same two dialogs. The flags rationaleDisabled, silentMode and bypassCheck are read
 * throughout to suppress dialogs, toasts and the denial callback.
 */
package com.miraren.kdovp.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.UiHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * To manage permissions
 */

public class ConnectivityChecker {

    /**
     * Must be an Activity for any request to run, because checkPermissions, requestPermission and
     * shouldShowRationale cast it to Activity; a plain Context there throws ClassCastException.
     */
    private Context context;
    /**
     * Null when built with the one-argument constructor; every use checks for null, so the outcome
     * then shows only through dialogs and toasts.
     */
    private PermissionCallback callback;

    /**
     * Replaced by each call of requestPermissions or showRationale, so it refers to the most
     * recently built dialog.
     */
    private DialogHelper dialog;
    /**
     * When true, the decline buttons of both dialogs skip the warning toast and onDenied, and in
     * checkPermissions a repeatable denial may end without a new prompt if silentMode is also set.
     */
    private boolean rationaleDisabled = false ;
    /**
     * When true, shouldShowRationale reports true, so requestStoragePermission shows the
     * explanation dialog before the system prompt even on a first request.
     */
    private boolean bypassCheck = false ;
    /**
     * When true, hides the warning toast and onDenied after NOT NOW, and lets checkPermissions and
     * requestPermission skip follow-up dialogs for denials that involve no storage permission.
     */
    private boolean silentMode = false;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public ConnectivityChecker(Context context, PermissionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * onGranted fires below API 23, when storage is already held, or when the system grants
     * everything; onDenied fires only from the decline button of either dialog, so a denial that
     * shows no dialog reports nothing.
     */
    public interface PermissionCallback{
        void onGranted();
        void onDenied();
    }


    /**
     * Example: on API 29 a first call with nothing held asks only for READ_EXTERNAL_STORAGE, and
     * since the system reports no rationale yet, checkPermissions prompts directly.
     */
    public void requestStoragePermission(){
        if(handlePreMarshmallow()) return;

        if(hasStoragePermission()) {
            // without a callback the request still goes on
            if(callback != null) {
                callback.onGranted();
                return;
            }
        }

        String[] permissions;

        // Same split as hasStoragePermission, so the set requested matches the set checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        // The explanation dialog comes first only when something is missing and the system reports
        // that the user declined before without choosing not to be asked again, or bypassCheck is
        // set; a first request and an already held set both go straight to checkPermissions.
        if (!hasPermissions(permissions) && shouldShowRationale(permissions)) {
            requestPermissions("Storage",permissions);
        } else {
            // ... and directly request permission

            checkPermissions("Storage",permissions);
        }
    }


    /**
     * Asks for all given permissions in one Dexter request, with listener calls made on the
     * calling thread through onSameThread. An all-granted report calls onGranted; otherwise
     * denials are split into those the system may prompt for again and permanent ones, and the
     * first kind wins: any of them sends the flow back to requestPermissions, whose OK calls this
     * method again, while only permanent denials open showRationale.
     */
    private void checkPermissions(final String groupName, final String ... permissions){

        Dexter.withActivity((Activity) context).withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        // check if all permissions are granted or not
                        if (report.areAllPermissionsGranted()) {

                            for(PermissionGrantedResponse resp : report.getGrantedPermissionResponses())
                                notifyPermissionState(resp.getPermissionName(),true, true);

                            if(callback != null) callback.onGranted();
                            return;
                        }

                        // partially denied permissions
                        List<String> denied= new ArrayList<>();
                        // permDenied collects permissions the system will no longer prompt for,
                        // which only the app settings screen can grant.
                        List<String> permDenied= new ArrayList<>();

                        // iterate all the permissions and do the needful for denied permission based on a case
                        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                            if(response.isPermanentlyDenied()) {
                                permDenied.add(response.getPermissionName());
                                notifyPermissionState(response.getPermissionName(),false, false);
                            }
                            else {
                                denied.add(response.getPermissionName());
                                notifyPermissionState(response.getPermissionName(),false, true);
                            }
                        }

                        // Checked before permDenied, so a mix of both kinds re-asks and never
                        // opens the settings dialog in the same pass.
                        if(denied.size()>0)
                        {
                            // If permission are denied then ask for permission
                            if( rationaleDisabled ||
                                    !denied.contains(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                            !denied.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                // Reached when rationaleDisabled is set or no storage permission
                                // is among the denied; only in silentMode does the method then
                                // stop without a prompt or callback, otherwise it falls through to
                                // the re-ask.
                                if(silentMode) return;
                            }

                            // ask for permission
                            requestPermissions(groupName,permissions);
                        }
                        else if(permDenied.size()>0){

                            // If permission are permanently denied then show rationale
                            if(permDenied.contains(android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                    permDenied.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                    !silentMode)
                            {
                                // A storage permission among the permanent denials shows the
                                // settings dialog even in silentMode; other permissions show it
                                // only when not silent.
                                showRationale(groupName);
                            }
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // The explanation is handled before the request by requestPermissions, so
                        // Dexter's rationale hook just continues to the system dialog.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {


                    }
                })
                .onSameThread()
                .check();
    }



    /**
     * Single-permission form used by requestPermissions when exactly one permission is pending, as
     * on API 29 and above where only READ_EXTERNAL_STORAGE is asked. As in checkPermissions, a
     * repeatable denial leads to requestPermissions and a permanent one to showRationale, each
     * gated by the condition below.
     */
    private void requestPermission(final String groupName,final String permission){
        Dexter.withActivity((Activity) context).withPermission(permission)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if(!response.isPermanentlyDenied()){

                            // && binds tighter than ||, so with silentMode false this is always
                            // true; in silentMode it needs rationaleDisabled false and a storage
                            // permission.
                            if(!rationaleDisabled &&
                                    (response.getPermissionName().equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                            response.getPermissionName().equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                    || !silentMode)
                            {
                                requestPermissions(groupName, permission);
                            }

                            notifyPermissionState(permission,false, true);
                        }
                        else {

                            if(!rationaleDisabled &&
                                    (response.getPermissionName().equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                            response.getPermissionName().equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                    || !silentMode)
                            {
                                showRationale(groupName);
                            }

                            notifyPermissionState(permission, false, false);
                        }

                    }

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if(callback != null) {
                            callback.onGranted();
                            notifyPermissionState(permission,true, true);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                        token.continuePermissionRequest();
                    }

                })
                .check();
    }


    private void notifyPermissionState(String permName,boolean isGranted, boolean isAsked){

    }

    /**
     * Shows a non-cancelable explanation dialog; OK hands the permissions to the system request,
     * using requestPermission for one and checkPermissions for several, while NOT NOW warns and
     * reports onDenied unless rationaleDisabled or silentMode is set.
     */
    private void requestPermissions(final String groupName, final String... permissions){

        dialog = new DialogHelper(context);
        dialog.setAnimationType(0);
        dialog.setCancelable(false);

        dialog.setListener(new DialogHelper.DialogCallback() {


            @Override
            public void onDismiss() {

            }

            @Override
            public void onPrimaryAction() {

                if(permissions.length == 1) requestPermission(groupName, permissions[0]);
                else checkPermissions(groupName, permissions);

            }

            @Override
            public void onSecondaryAction() {

                if(!rationaleDisabled && !silentMode) {
                    UiHelper.showToast(context, context.getResources().getString(R.string.app_name) + " Won't work without permissions.", Toast.LENGTH_LONG);
                }

                // Same flags as the toast above, so when either flag is set the caller hears
                // nothing after NOT NOW.
                if(!rationaleDisabled && !silentMode && (callback != null)) callback.onDenied();
            }
        });

        String permissionExplanation = "";

        // Only the "Storage" group, compared ignoring case, gets the media sentence; any other
        // name leaves just the tap instruction.
        if(groupName.equalsIgnoreCase("Storage")) {
            permissionExplanation = "" + "To view and send media, allow " + context.getResources().getString(R.string.app_name)
                    + " access to your device's photos, media and files.\n";
        }

        permissionExplanation += "Tap ALLOW on next screen.";

        dialog.showPermissionRationale("",permissionExplanation,"OK","NOT NOW", !rationaleDisabled && !silentMode, false);
    }


    /**
     * Shows the dialog for permanent denials, which only the app settings screen can reverse.
     * GRANT opens the settings with a toast and calls no callback, so the caller learns the new
     * state only by checking again; DENY warns and reports onDenied unless rationaleDisabled is
     * set, whatever silentMode is.
     */
    private void showRationale(String groupName){

        dialog = new DialogHelper(context);
        dialog.setAnimationType(0);
        dialog.setCancelable(false);

        dialog.setListener(new DialogHelper.DialogCallback() {


            @Override
            public void onDismiss() {

            }

            @Override
            public void onPrimaryAction() {
                UiHelper.showToast(context, "Please grant the required permissions.", Toast.LENGTH_LONG);
                UiHelper.openAppSettings(context);
            }

            @Override
            public void onSecondaryAction() {

                if(!rationaleDisabled) {
                    UiHelper.showToast(context, context.getResources().getString(R.string.app_name) + " Won't work without permissions.", Toast.LENGTH_LONG);

                    if (callback != null) callback.onDenied();
                }
            }
        });

        // Generic text, replaced for the "Storage" group compared ignoring case.
        String explanation = context.getResources().getString(R.string.app_name) + " won't work without permissions.\n Tap on GRANT to give these permissions from Settings";

        if(groupName.equalsIgnoreCase("Storage")) {
            explanation = context.getResources().getString(R.string.app_name) + " won't work without Storage permission.\n Tap on GRANT to give Storage permissions from Settings";
        }

        dialog.showErrorDialog("Need Permissions",explanation,"GRANT","DENY", true);

    }

    /**
     * API 29 and above checks only READ_EXTERNAL_STORAGE; below that both READ and WRITE must be
     * held.
     */
    public boolean hasStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return hasPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasPermissions(String... permissions){
        // Runtime permissions start at API 23; below it install-time grants count as held.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        // Fails on the first permission not granted; an empty list returns true.
        for(String pr: permissions){
            if(ContextCompat.checkSelfPermission(context,pr) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    private boolean shouldShowRationale(String ...permissions)
    {
        // Forces the explanation dialog regardless of the system's answer.
        if(bypassCheck) return true;

        for(String pr: permissions){
            // One qualifying permission is enough to show the explanation.
            if(ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,pr)){
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true after reporting granted so requestStoragePermission stops before any Dexter
     * call.
     */
    private boolean handlePreMarshmallow(){
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.M){
            if(callback!= null) callback.onGranted();
            return true;
        }
        return false;
    }

}
