/*
 * Gives users three support channels: a log email, an in-app chat and the phone dialer.
 * sendLogEmail gathers a compressed copy of the log file and a block of device and vehicle
 * details. chooseEmailApp then picks a mail app, preferring a single or default handler and
 * otherwise showing a picker. It hands off to sendEmailVia, which builds the send intent and
 * grants the chosen app access to the attachments. The signed-in user ID is kept in a static field
 * that buildDeviceInfo refreshes before appending it.
 */
package com.sybedor.miravik.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import obd.elm.ObdProtocols;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.classic.messaging.MessagingActivity;

public abstract class SupportEmailHelper {
    /**
     * Stays empty until a signed-in user is seen. After that it keeps the last user's line, since
     * loadUserId writes only when getCurrentUser is non-null.
     */
    private static String userInfo = "";

    public static void sendLogEmail(Context context, String messageBody) {
        ArrayList<Uri> attachments = new ArrayList<Uri>();
        // A null result means no compressed copy was made; the email is still sent, just without
        // an attachment.
        File dbiLog = Utils.writeGziptoCache(FileLogger.getEncryptedLogFile(), context);
        if (dbiLog != null) {
            LvmLogger.debugTrace("Have log file: " + dbiLog.getName());
            // The file goes out as a content URI from FileProvider, whose authority string must
            // match a provider registered for the app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, "com.sybedor.miravik.package", dbiLog);
            attachments.add(uri);
        }
        // A blank line separates the user's text from the device details block.
        messageBody += "\n\n";
        messageBody += buildDeviceInfo();
        String subject = context.getResources().getString(R.string.email_send_log);
        chooseEmailApp(subject, messageBody, attachments, context);
    }

    public static void openChat(Context context) {
            // The pre-chat form asks for an optional name, email and phone and hides the
            // department. Agent availability is shown and the offline form is turned off.
            ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                    .withPreChatFormEnabled(true)
                    .withAgentAvailabilityEnabled(true)
                    .withOfflineFormEnabled(false)
                    .withNameFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                    .withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                    .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                    .withDepartmentFieldStatus(PreChatFormFieldStatus.HIDDEN)
                    .build();
            // Opening the messaging activity
            MessagingActivity.builder().withEngines(ChatEngine.engine()).withBotLabelString("MiraVik").withBotAvatarDrawable(2131755008).show(context, chatConfiguration);
    }

    public static void dialSupport(Context context) {
        Uri number = Uri.parse(context.getString(R.string.support_phone));
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        context.startActivity(callIntent);
    }

    private static void loadUserId() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userInfo = FirebaseAuth.getInstance().getCurrentUser().getUid();
            userInfo = String.format("User ID: %s\n", userInfo);
        }
    }

    private static String buildDeviceInfo() {
        VehicleSettings settings = VehicleSettings.getInstance();
        // Each value below becomes one "Label: value" line ending in a newline, and the lines are
        // joined in the order written.
        String deviceModel = Build.MANUFACTURER.toUpperCase(Locale.US) + " " + Build.MODEL;
        String deviceModelString = String.format("Model: %s\n", deviceModel);
        String osVersion = Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
        String androidVersionString = String.format("Android Version: %s\n", osVersion);
        String supportedPidsString = String.format("Supported PIDs: %s\n", settings.getSupportedPids());
        // The VIN line is filled from getModel.
        String vinString = String.format("VIN: %s\n", settings.getModel());
        String obd2ProtocolString = String.format("Vehicle Protocol: %s\n", ObdProtocols.protocolNameFromId(settings.getObd2Protocol()));
        String sensorVersionString = String.format("Sensor F/W Version: %s\n", settings.getSensorVersion());
        String dbIdString = String.format("Repair Database ID: %s\n", settings.getCustomerId());
        String absProtocolString = String.format("ABS Protocol: %s\n", VehicleManager.getOrCreateInstance().getManufacturer().name());
        // Placeholders keep the line's shape when nothing was set. The VIN shows "0" unless it was
        // entered by hand, and year and name show "0" and "NOT SET" unless isSupported is true.
        String manualVehicleSettingsString = String.format("Manual Vehicle Settings: V:%s, Y:%s M:%s\n", settings.isVinManuallyEntered() ? settings.getModel() : "0", settings.isSupported() ? settings.getYear() : "0", settings.isSupported() ? settings.getName() : "NOT SET");
        String appVersionString = String.format(Locale.US, "App Version: %s\n", settings.getAppVersionName());
        String countryCodeString = String.format("Country Code: %s\n", Utils.getLocaleValue());
        String sensorIdString = String.format("Sensor ID: %s\n", VehicleSettings.getInstance().getSensorMacAddress());

        // Runs just before the join so that a user who signed in since the last email is included.
        // The user line goes last and is empty if no one has signed in yet.
        loadUserId();
        return deviceModelString + androidVersionString + supportedPidsString + vinString + obd2ProtocolString + sensorVersionString + dbIdString + absProtocolString + manualVehicleSettingsString + appVersionString + countryCodeString + sensorIdString + userInfo;
    }

    /**
     * Handlers for a mailto SENDTO are tried first. If none answer, any app taking a
     * message/rfc822 multi-send is used instead. A failure anywhere is logged and the email is
     * dropped.
     */
    private static void chooseEmailApp(final String subject, final String body, final ArrayList<Uri> attachments, final Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_SENDTO);
            mainIntent.setData(Uri.parse("mailto:support@mail.example"));
            List found = pm.queryIntentActivities(mainIntent, 0);
            if (found == null || found.size() == 0) {
                mainIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mainIntent.setType("message/rfc822");
                found = pm.queryIntentActivities(mainIntent, 0);
            }
            final List resolved = found;
            if (resolved != null && !resolved.isEmpty()) {
                // A single handler is used directly without asking.
                if (resolved.size() == 1) {
                    sendEmailVia(subject, body, attachments, (ResolveInfo) resolved.get(0), context);
                    return;
                }

                ResolveInfo defaultHandler = null;
                // If several handlers are flagged default, the last one in the list wins.
                for (Object info : resolved) {
                    if (true == ((ResolveInfo) info).isDefault) {
                        defaultHandler = (ResolveInfo) info;
                    }
                }
                if (defaultHandler != null) {
                    sendEmailVia(subject, body, attachments, defaultHandler, context);
                } else {
                    // Labels are built in resolved's order, so the tapped position indexes
                    // straight back into resolved.
                    final String[] items = new String[resolved.size()];
                    for (int i = 0; i < resolved.size(); ++i) {
                        items[i] = ((ResolveInfo) resolved.get(i)).activityInfo.applicationInfo.loadLabel(pm).toString();
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SPPDialog);
                    builder.setTitle("Select Email App");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            sendEmailVia(subject, body, attachments, (ResolveInfo) resolved.get(position), context);
                        }
                    });
                    builder.create().show();
                }
            } else {
                // With no handler found, via is null and sendEmailVia falls back to the system
                // chooser.
                sendEmailVia(subject, body, attachments, null, context);
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("EMAIL", "Can't send email", e);
        }
    }

    /**
     * A null subject or body becomes "". When attachments are present, a non-null via's package
     * receives the URI grants.
     */
    protected static void sendEmailVia(String subject, String body, ArrayList<Uri> attachments, ResolveInfo via, Context context) {
        try {

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
            emailIntent.setType("message/rfc822");

            if (attachments != null && attachments.size() > 0) {
                // Without via, the app picked in the chooser gets its read grant from the intent.
                if (via != null) {
                    String packageName = via.activityInfo.packageName;

                    // Read and write grants go through the application context to the chosen
                    // package, one per attachment, before the intent starts.
                    for (Uri uri : attachments) {
                        LvmLogger.debugTrace("Grant attach permission");
                        BDApplication.getAppContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

            }
            if (via != null) {
                LvmLogger.debugTrace("Sending email using " + via);
                // Setting the component sends the intent straight to the picked activity, skipping
                // any chooser.
                emailIntent.setComponent(new ComponentName(via.activityInfo.packageName, via.activityInfo.name));
                context.startActivity(emailIntent);
            } else {
                Intent chooser = Intent.createChooser(emailIntent, "Select Email app");
                // NEW_TASK lets the chooser start even when context is not an activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            }
        } catch (Exception e) {
            LvmLogger.debugException("Error sending email", e);
        }
    }


}
