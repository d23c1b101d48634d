/*
 * Uploads a media file for a conversation as a foreground service. Each start intent is queued as
 * a message on a background HandlerThread. The handler gets an access token, builds a multipart
 * upload and enqueues a Retrofit call to the bridge URL. Depending on the outcome, it posts a
 * BusEditorMediaMessageEvent carrying the server's reply, posts one marked NOT_REGISTERED, or adds
 * a failure info message to the conversation. Start requests are handled one at a time in order,
 * and each one calls stopSelf with its own start id.
 */
package net.ralbero.mchat.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.BusEditorMediaMessageEvent;
import net.ralbero.mchat.model.API.APIInterface;
import net.ralbero.mchat.util.AccessToken;
import net.ralbero.mchat.util.ProgressRequestBody;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiService extends Service {
    /**
     * Looper of the background thread. onDestroy quits it, which ends that thread.
     */
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    /**
     * Creates the low-importance "mChat Upload" channel on Android O and later, where a
     * notification needs a channel, and builds the ongoing notification that startForeground
     * shows.
     */
    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only if it does not exist yet, so repeated starts reuse it.
            if (notificationManager.getNotificationChannel("mChat Upload") == null) {
                ServiceHelper.init();
                String channelId = "mChat Upload";
                String channelName = getString(R.string.messageDisclaimer);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        return new NotificationCompat.Builder(this, "mChat Upload")
                .setContentTitle(getString(R.string.messageDisclaimer))
                .setContentText("Uploading file...")
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        // Runs uploads off the main thread. Because one looper drains the queue, two start
        // requests never prepare their uploads at the same time.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // quitSafely lets messages that are already due finish before the thread stops, instead of
        // dropping them.
        serviceLooper.quitSafely();
    }

    private final class ServiceHandler extends Handler {
        Context context;

        ServiceHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        /**
         * Maps the intent's type to the endpoint path segment. For example, "VOICE_MESSAGE" gives
         * putFile/voicemessage, and any type other than voice or video falls to "imagemessage".
         */
        private String uploadTypeOf(String mediaTypeString) {
            switch (mediaTypeString) {
                case "VOICE_MESSAGE": {
                    return "voicemessage";
                }

                case "VIDEO_MESSAGE": {
                    return "videomessage";
                }

                default: {
                    return "imagemessage";
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Each start request carries its own intent, so a later start cannot change this
            // upload or the conversation its result goes to.
            Intent intent = (Intent) msg.obj;
            String conversationName = intent.getStringExtra("conversationName");
            String filePath = intent.getStringExtra("path");
            // The type must also be the name of a TYPE_MESSAGE constant, because every event built
            // below passes it to valueOf.
            String mediaType = intent.getStringExtra("type");

            AccessToken accessToken = new AccessToken();
            String authtoken;
            try {
                // The token is fetched once per upload. A missing registration is reported to the
                // editor as a NOT_REGISTERED event instead of as a failed upload.
                authtoken = accessToken.getAccessToken();
            } catch (AccessToken.NotRegisteredException e) {
                EventBus.getDefault()
                        .post(new BusEditorMediaMessageEvent(
                                new net.ralbero.mchat.irc.message.Message(filePath, Client.getInstance().getCurrentNick(), Client.getInstance().getCurrentNick(), System.currentTimeMillis(), net.ralbero.mchat.irc.message.Message.TYPE_MESSAGE.valueOf(mediaType)),
                                conversationName, "NOT_REGISTERED"
                        ));
                stopSelf(msg.arg1);
                return;
            } catch (NullPointerException npe) {
                Log.e("mChatView", npe.getMessage());
                stopSelf(msg.arg1);
                return;
            }
            // A null token ends this start request with the failure info message shown in the
            // conversation.
            if (authtoken == null) {
                Log.e("mChatView", "Could not obtain access token");
                showUploadFailed(conversationName);
                stopSelf(msg.arg1);
                return;
            }

            OkHttpClient client = new OkHttpClient.Builder().build();

            // The file is sent as generic binary whatever its real type. The server tells the
            // upload kind apart by the endpoint path instead.
            ProgressRequestBody body = new ProgressRequestBody(new File(filePath), "application/octet-stream");
            // The form field is "filename", and the full local path is sent as the part's file
            // name.
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("filename", filePath, body);

            // The base URL is read from preferences for each upload, so a changed bridge URL
            // applies to the next upload.
            APIInterface apiService = new Retrofit.Builder()
                    .baseUrl(PreferenceArchive.getInstance().getBridgeUrl())
                    .client(client)
                    .build()
                    .create(APIInterface.class);

            // The token goes in as a standard bearer credential, "Bearer " followed by the token.
            retrofit2.Call<ResponseBody> call = apiService.uploadFile(uploadTypeOf(mediaType), fileToUpload, "Bearer " + authtoken);
            // enqueue returns immediately. The callback runs later on Retrofit's callback
            // executor, not on this handler thread.
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    Log.d("mChatView", "" + t.getMessage());
                    // Network errors, such as no connection or a timeout, land here and show the
                    // failure info message.
                    showUploadFailed(conversationName);
                }

                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A 401 is reported as NOT_REGISTERED, any other error status as a failed
                        // upload. A success reports its body, with quotes removed and trimmed, as
                        // the event text.
                        if (response.code() == 401) {
                            EventBus.getDefault()
                                    .post(new BusEditorMediaMessageEvent(
                                            new net.ralbero.mchat.irc.message.Message(filePath, Client.getInstance().getCurrentNick(), Client.getInstance().getCurrentNick(), System.currentTimeMillis(), net.ralbero.mchat.irc.message.Message.TYPE_MESSAGE.valueOf(mediaType)),
                                            conversationName, "NOT_REGISTERED"
                                    ));
                            return;
                        }
                        if (!response.isSuccessful()) {
                            showUploadFailed(conversationName);
                            return;
                        }
                        EventBus.getDefault()
                                .post(new BusEditorMediaMessageEvent(
                                        new net.ralbero.mchat.irc.message.Message(filePath, Client.getInstance().getCurrentNick(), Client.getInstance().getCurrentNick(), System.currentTimeMillis(), net.ralbero.mchat.irc.message.Message.TYPE_MESSAGE.valueOf(mediaType)),
                                        conversationName, response.body().string().replace("\"", "").trim()
                                ));
                    } catch (IOException ioe) {
                        Log.e("mChatView", ioe.getMessage());
                        showUploadFailed(conversationName);
                    } catch (NullPointerException npe) {
                        Log.e("mChatView", npe.getMessage());
                    }
                }
            });
            // stopSelf with this start id stops the service only if no newer start request has
            // arrived, so queued uploads keep it running.
            stopSelf(msg.arg1);
        }

        /** Tells the user, in the conversation, that the file was not sent. */
        private void showUploadFailed(String conversationName) {
            ConversationArchive.getInstance().addInfoMessage("INFO", conversationName,
                    "Invio del file non riuscito, riprova", System.currentTimeMillis(),
                    net.ralbero.mchat.irc.message.Message.TYPE_MESSAGE.INFO);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered on every start before anything else, including the null-intent
        // case.
        startForeground(3001, buildNotification());
        // The system can redeliver a start with a null intent after a sticky restart. That start
        // is stopped and not retried.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The start id travels in arg1 and the intent in obj, so the handler can stop exactly this
        // request.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service if it is killed while running.
        return START_STICKY;
    }
}
