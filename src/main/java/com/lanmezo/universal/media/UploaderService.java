/*
 * Foreground service that uploads queued media one item at a time and reports progress through
 * notifications and UploadEvents on the event bus. onCreate loads the media queue into queuedItems
 * and walks it with one iterator. uploadNext takes the next item and starts an UploadTask to build
 * its payload; each outcome callback, from the task or from UploaderClient, acts only when its
 * item is currentItem. Uploading and the service stop when a call is being created, a scenario
 * becomes active, there is no network, or the iterator is exhausted. Items that succeed or are
 * rescheduled are collected for the summary notifications shown when the queue runs out.
 */
package com.lanmezo.universal.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.Ids;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalDrawableIds;
import com.lanmezo.universal.UniversalFeatureIds;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.internal.callhelpers.NotificationTextHelper;
import com.lanmezo.universal.internal.ui.NotificationChannelType;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.util.ActivityUtils;
import com.lanmezo.universal.util.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class UploaderService extends Service {

    /**
     * Uses the notification id as request code with FLAG_UPDATE_CURRENT, so each notification gets
     * its own PendingIntent; tapping it starts this service again.
     */
    private static PendingIntent getServicePendingIntent(Context context, final int intentId) {
        return PendingIntent.getService(context.getApplicationContext(), intentId,
                new Intent(context.getApplicationContext(), UploaderService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sums the lengths captured when each MediaItem was built: items of 1000 and 2500 bytes give
     * 3500.
     */
    private static long totalLength(List<MediaItem> mediaItems) {
        long total = 0;
        for (MediaItem mediaItem : mediaItems) {
            total += mediaItem.getLength();
        }
        return total;
    }

    /**
     * All items loaded at creation. Their order and count drive the "n/total" progress text.
     */
    private final List<MediaItem> queuedItems = new ArrayList<>();
    private final List<MediaItem> succeededItems = new ArrayList<>();
    private final List<MediaItem> failedItems = new ArrayList<>();
    /**
     * Single iterator over queuedItems. onUploadFailed removes items through it, so queuedItems
     * must not change by any other route while this iterator is in use.
     */
    private Iterator<MediaItem> pendingItems;
    /**
     * The item being uploaded, or null when idle. Callbacks for any other item are ignored, which
     * drops results that arrive after a stop.
     */
    private MediaItem currentItem;
    /**
     * Stays false until connectivity is confirmed and returns to false on every stop; uploadNext
     * does nothing while it is false.
     */
    private boolean running;
    private UploadTask uploadTask;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        // A call being created cancels the current upload and stops the service.
        switch (event.getStatus()) {
            case CREATING:
                stopUploading(true);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribes to call and scenario status events until onDestroy unregisters.
        UniversalSdk.register(this);
        NotificationChannelType.MEDIA_UPLOADER.createChannel(this);
        final Notification notification = UploadNotification.UPLOADING.buildNotification(this).build();
        // startForeground is called inside onCreate, as startForegroundService on Android O and
        // above requires.
        startForeground(UploadNotification.UPLOADING.getId(), notification);
        // cancel any pending uploads related notifications (except for in progress uploading).
        UploadNotification.NO_CONNECTIVITY.cancelNotification(this);
        UploadNotification.FAILED_UPLOADS.cancelNotification(this);
        UploadNotification.SUCCEEDED_UPLOADS.cancelNotification(this);
        // load the pending list
        final List<MediaItem> pendingMedias = UniversalSdk.getMediaQueue().listItems();
        queuedItems.addAll(pendingMedias);
        // The iterator is created only here, so items queued later are picked up only when the
        // service is created again.
        pendingItems = queuedItems.iterator();
        // The connectivity check and first upload run later through the SDK handler, not inside
        // onCreate.
        UniversalSdk.getHandler().post(new Runnable() {
            @Override
            public void run() {
                checkConnectivityAndStart();
            }
        });
    }

    @Override
    public void onDestroy() {
        UniversalSdk.unregister(this);
        // Passes false because the service is already being destroyed, so no stopSelf is needed.
        stopUploading(false);
        super.onDestroy();
    }

    @Subscribe
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        switch (event.getStatus()) {
            case ACTIVE:
                // upload are not permitted to occur during an active scenario.
                stopUploading(true);
                break;
        }
    }

    private void showUploadingNotification(MediaItem media) {
        final File mediaFile = media.getImage();
        // Converts 64 dp to pixels for the square thumbnail: 128 px at a density of 2.0.
        final int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
        final NotificationCompat.Builder builder = UploadNotification.UPLOADING.buildNotification(this);
        builder.setLargeIcon(DisplayUtils.createThumbnail(mediaFile, size, size));
        builder.setContentText(mediaFile.getName() + " \u2022 " + ActivityUtils.formatSize(mediaFile.length()));
        // indexOf relies on MediaItem.equals on file paths; the second of three items shows "2/3".
        final int progress = queuedItems.indexOf(media) + 1;
        NotificationTextHelper.setNotificationText(builder, progress + "/" + queuedItems.size());
        UploadNotification.UPLOADING.showNotification(this, builder.build());
    }

    private void checkConnectivityAndStart() {
        if (ActivityUtils.isNetworkAvailable(this)) {
            running = true;
            uploadNext();
        } else {
            UploadNotification.NO_CONNECTIVITY.showNotification(this, UploadNotification.NO_CONNECTIVITY.buildNotification(this).build());
            stopUploading(true);
        }
    }

    private synchronized void uploadNext() {
        // Prevents a second upload while one is in flight, and any upload after a stop.
        if (!running || currentItem != null) {
            return;
        }
        // When the queue is exhausted, both summary notifications are shown before the service
        // stops itself.
        if (!pendingItems.hasNext()) {
            showSucceededNotification();
            showFailedNotification();
            stopUploading(true);
        } else {
            currentItem = pendingItems.next();
            showUploadingNotification(currentItem);
            startUpload();
        }
    }

    /**
     * Accepts a null payload and then posts the event without metadata. Unlike the other outcomes,
     * it neither clears currentItem nor calls uploadNext.
     */
    void onUploadCancelled(MediaItem item, UploadTask.UploadPayload payload) {
        if (item != currentItem) {
            return;
        }
        uploadTask = null;
        Rtcc.instance().bus().post(new UploadEvent(item, payload != null ? payload.metadata : null, UploadEvent.UploadStatus.CANCELLED));
    }

    /**
     * Treats the item as unusable. It is removed from queuedItems through the iterator, which is
     * valid because next() returned it last, so the total in later progress text drops by one. Its
     * files move to the failures directory on a background thread while the loop continues at
     * once.
     */
    void onUploadFailed(final MediaItem item) {
        if (item != currentItem) {
            return;
        }
        showCorruptedNotification(item);
        pendingItems.remove();
        uploadTask = null;
        currentItem = null;
        final Context context = getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                item.moveToDirectory(MediaFiles.failuresDir(context));
                Rtcc.instance().bus().post(new UploadEvent(item, null, UploadEvent.UploadStatus.FAILURE));
            }
        });
        uploadNext();
    }

    /**
     * Unlike onUploadFailed, the item stays in queuedItems, is not added to failedItems, and no
     * notification is shown; its files still go to the failures directory.
     */
    void onUploadFailure(final MediaItem item, final Metadata metadata) {
        if (item != currentItem) {
            return;
        }
        currentItem = null;

        final Context context = getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                item.moveToDirectory(MediaFiles.failuresDir(context));
                Rtcc.instance().bus().post(new UploadEvent(item, metadata, UploadEvent.UploadStatus.FAILURE));
            }
        });
        uploadNext();
    }

    /**
     * Files are left in place here. The item counts toward the FAILED_UPLOADS summary through
     * failedItems.
     */
    void onUploadRescheduled(MediaItem item, Metadata metadata) {
        if (item != currentItem) {
            return;
        }

        // scheduled for upload on next service start.
        failedItems.add(currentItem);
        currentItem = null;
        Rtcc.instance().bus().post(new UploadEvent(item, metadata, UploadEvent.UploadStatus.RESCHEDULED));

        uploadNext();
    }

    /**
     * Once the payload is ready, the task reference is dropped and the transfer is handed to
     * UploaderClient, whose callback reports back to this service for currentItem.
     */
    void onUploadStarted(MediaItem item, UploadTask.UploadPayload payload) {
        if (currentItem != item) {
            return;
        }
        uploadTask = null;
        Rtcc.instance().bus().post(new UploadEvent(item, payload.metadata, UploadEvent.UploadStatus.UPLOADING));
        UploaderClient.upload(new UploadRequest(payload.metadata, payload.base64Data), new UploaderClient.ServiceUploadCallback(this, currentItem, payload.metadata));
    }

    void onUploadSuccess(MediaItem item, Metadata metadata) {
        if (currentItem != item) {
            return;
        }

        succeededItems.add(currentItem);
        currentItem = null;
        Rtcc.instance().bus().post(new UploadEvent(item, metadata, UploadEvent.UploadStatus.SUCCESS));
        uploadNext();
    }

    private void showCorruptedNotification(MediaItem corrupted) {
        final NotificationCompat.Builder builder = UploadNotification.CORRUPTED_UPLOAD.buildNotification(this);
        builder.setContentText(corrupted.getImage().getName());
        final Notification notification = builder.build();
        // Tagging by image name gives each corrupted file its own notification; a repeat for the
        // same name replaces the earlier one.
        UploadNotification.CORRUPTED_UPLOAD.showTaggedNotification(this, corrupted.getImage().getName(), notification);
    }

    private void showFailedNotification() {
        if (failedItems.isEmpty()) {
            return;
        }
        final NotificationCompat.Builder builder = UploadNotification.FAILED_UPLOADS.buildNotification(this);
        // Text is the item count, a bullet, then the formatted total size of the rescheduled
        // items.
        NotificationTextHelper.setNotificationText(builder, failedItems.size() + " \u2022 " + ActivityUtils.formatSize(totalLength(failedItems)));
        UploadNotification.FAILED_UPLOADS.showNotification(this, builder.build());
    }

    private void showSucceededNotification() {
        if (succeededItems.isEmpty()) {
            return;
        }
        final NotificationCompat.Builder builder = UploadNotification.SUCCEEDED_UPLOADS.buildNotification(this);
        NotificationTextHelper.setNotificationText(builder, succeededItems.size() + " \u2022 " + ActivityUtils.formatSize(totalLength(succeededItems)));
        UploadNotification.SUCCEEDED_UPLOADS.showNotification(this, builder.build());
    }

    private void startUpload() {
        // Each item gets a new UploadTask; keeping it in the field lets stopUploading cancel it.
        uploadTask = new UploadTask(this, currentItem);
        uploadTask.execute();
    }

    private void stopUploading(boolean stopService) {
        UploadNotification.UPLOADING.cancelNotification(this);
        // Clearing running and currentItem makes uploadNext and every outcome callback ignore late
        // results for the old item. cancel(true) allows the running task's thread to be
        // interrupted.
        running = false;
        currentItem = null;
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        if (stopService) {
            stopSelf();
        }
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, UploaderService.class);
        // On Android O and above, startForegroundService obliges the service to call
        // startForeground, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Each constant pairs a notification id with its own builder. show and cancel act on that id
     * by default, and some constants override them.
     */
    @SuppressWarnings("unused")
    private enum UploadNotification {

        UPLOADING(Ids.universal_media_uploader_uploading_notification_id) {
            // The builder is cached in the enum constant, which outlives any single service
            // instance, so the icon and text set by showUploadingNotification carry into later
            // builds.
            private NotificationCompat.Builder cachedBuilder;

            @Override
            public NotificationCompat.Builder buildNotification(UploaderService context) {
                if (cachedBuilder != null) {
                    return cachedBuilder;
                }
                final NotificationCompat.Builder builder = createBaseBuilder(context);
                builder.setCategory(Notification.CATEGORY_PROGRESS);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setContentTitle(context.getText(ReportStrings.universal_media_uploader_notification_uploading_title));
                builder.setProgress(0, 0, true);
                builder.setSmallIcon(android.R.drawable.stat_sys_upload);
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                builder.setOnlyAlertOnce(true);
                cachedBuilder = builder;
                return cachedBuilder;
            }

            @Override
            public void cancelNotification(UploaderService context) {
                // UPLOADING is the notification passed to startForeground, so cancelling it leaves
                // foreground state and removes it.
                context.stopForeground(true);
            }
        },
        CORRUPTED_UPLOAD(Ids.universal_media_uploader_corrupted_notification_id) {
            @Override
            public NotificationCompat.Builder buildNotification(UploaderService context) {
                final NotificationCompat.Builder builder = createBaseBuilder(context);
                builder.setCategory(Notification.CATEGORY_ERROR);
                builder.setContentTitle(context.getText(ReportStrings.universal_media_uploader_notification_corrupted_title));
                builder.setSmallIcon(UniversalDrawableIds.universal_ic_warning_white_24dp);
                return builder;
            }
        },
        SUCCEEDED_UPLOADS(Ids.universal_media_uploader_success_notification_id) {
            @Override
            public NotificationCompat.Builder buildNotification(UploaderService context) {
                final NotificationCompat.Builder builder = createBaseBuilder(context);
                builder.setCategory(Notification.CATEGORY_STATUS);
                builder.setSmallIcon(UniversalDrawableIds.universal_ic_cloud_done_white_24dp);
                builder.setContentTitle(context.getText(ReportStrings.universal_media_uploader_notification_succeeded_title));
                return builder;
            }

            @Override
            public void showNotification(UploaderService context, Notification notification) {
                // A fresh random tag keeps each success summary as a separate notification instead
                // of replacing the last one.
                super.showTaggedNotification(context, UUID.randomUUID().toString(), notification);
            }
        },
        FAILED_UPLOADS(Ids.universal_media_uploader_fail_notification_id) {
            @Override
            public NotificationCompat.Builder buildNotification(UploaderService context) {
                final NotificationCompat.Builder builder = createBaseBuilder(context);
                builder.setCategory(Notification.CATEGORY_ERROR);
                builder.setSmallIcon(UniversalDrawableIds.universal_ic_warning_white_24dp);
                builder.setContentTitle(context.getText(ReportStrings.universal_media_uploader_notification_failed_title));
                builder.setContentText(context.getText(ReportStrings.universal_media_uploader_notification_failed_text));
                builder.setContentIntent(getServicePendingIntent(context, getId()));
                return builder;
            }

            @Override
            public void showNotification(UploaderService context, Notification notification) {
                // A random tag here too, so every failure summary stays listed separately.
                showTaggedNotification(context, UUID.randomUUID().toString(), notification);
            }
        },
        NO_CONNECTIVITY(Ids.universal_media_uploader_no_connectivity_notification_id) {
            @Override
            public NotificationCompat.Builder buildNotification(UploaderService context) {
                final NotificationCompat.Builder builder = createBaseBuilder(context);
                builder.setCategory(Notification.CATEGORY_ERROR);
                builder.setSmallIcon(UniversalDrawableIds.universal_ic_cloud_off_white_24dp);
                builder.setContentTitle(context.getText(ReportStrings.universal_media_uploader_notification_network_title));
                builder.setContentText(context.getText(ReportStrings.universal_media_uploader_notification_network_text));
                builder.setContentIntent(getServicePendingIntent(context, getId()));
                return builder;
            }
        };

        private static NotificationManager getNotificationManager(Context context) {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        private static NotificationCompat.Builder createBaseBuilder(UploaderService context) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.MEDIA_UPLOADER.getChannelId(context));
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setColor(ContextCompat.getColor(context, UniversalFeatureIds.universal_colorNotification));
            builder.setLargeIcon(DisplayUtils.loadAppIcon(context));
            // Defaults shared by every constant: dismissed on tap and not bridged to other
            // devices. UPLOADING overrides priority and auto-cancel.
            builder.setAutoCancel(true);
            builder.setLocalOnly(true);
            return builder;
        }

        private final int notificationId;

        UploadNotification(int id) {
            this.notificationId = id;
        }

        @SuppressWarnings("SameParameterValue")
        public void cancelNotification(UploaderService context) {
            // Cancels the untagged notification with this id; tagged ones shown through
            // showTaggedNotification are not affected.
            getNotificationManager(context).cancel(getId());
        }

        int getId() {
            return notificationId;
        }

        public abstract NotificationCompat.Builder buildNotification(UploaderService context);

        public void showNotification(UploaderService context, Notification notification) {
            getNotificationManager(context).notify(getId(), notification);
        }

        public void showTaggedNotification(UploaderService context, String tag, Notification notification) {
            getNotificationManager(context).notify(tag, getId(), notification);
        }
    }
}
