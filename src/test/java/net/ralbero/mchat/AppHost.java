package net.ralbero.mchat;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import net.ralbero.mchat.irc.Conversation;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.BusChannelMessage;
import net.ralbero.mchat.irc.events.BusInfoMessage;
import net.ralbero.mchat.irc.events.BusPrivateMessage;
import net.ralbero.mchat.irc.message.Message;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Stubs;

/**
 * The app's host here, as a device would be: starts the stand-ins, launches the launcher activity
 * under Robolectric, starts what the app starts (services, activities) and keeps the main looper
 * running. Run as the start command (README); the tests use its static members.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Static and never cleared here, so the tests can read them after launch and across runs.
     */
    public static final List<Activity> activities = new ArrayList<>();
    public static final List<Service> services = new ArrayList<>();
    /** The controllers of the started activities, to pause/resume them as the system would. */
    public static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Services already sent onDestroy, so a self-stopped service gets it only once across passes.
     */
    static final List<Service> destroyed = new ArrayList<>();
    /** The last id given to a service start. */
    static int startId;

    /** Stores the nick and password as the IRC settings screen does, when given. */
    public static void storeLogin(String nick, String password) {
        Context ctx = RuntimeEnvironment.getApplication();
        // "<package>_preferences" is the default preferences file, so the app reads these values.
        // commit() writes at once, so they hold before launch.
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("PREF_NICK", nick).putString("PREF_PASS_V2", password).commit();
    }

    /** Turns notices on (General settings), so that NickServ's answers show in its page. */
    public static void showNotices() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_SHOW_NOTICE", true).commit();
    }

    /** Runs the app until NickServ has confirmed its IDENTIFY for the nick (notices on). */
    public static boolean identified(String nick) throws Exception {
        // Needs showNotices first: without notices NickServ's page stays empty, so this waits the
        // full 60 s and returns false.
        return runUntil(() -> lines("NickServ").contains("NickServ: You are now identified for " + nick + "."), 60000);
    }

    /** Starts the stand-ins and the activity that the launcher intent names. */
    public static Activity launch() throws Exception {
        Stubs.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // Null when the app declares no launcher activity; start would then fail.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is visible when
        // returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller.get());
        controllers.add(controller);
        return controller.get();
    }

    /** Runs the main looper for the given real time, starting each service and activity that the app starts. */
    @SuppressWarnings("unchecked")
    public static void run(long millis) throws Exception {
        // Real time, not looper time. The body runs at least once, even for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            // As on a device: a service that stopped itself is destroyed.
            for (Service s : services) if (Shadows.shadowOf(s).isStoppedBySelf() && !destroyed.contains(s)) {
                destroyed.add(s);
                s.onDestroy();
            }
            Intent next;
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                // As on a device: a running service of the class gets the intent; else a new one is made.
                Service running = null;
                // Self-stopped services are skipped, so a start after stopSelf builds a new
                // instance.
                for (Service s : services) if (s.getClass() == cls && !Shadows.shadowOf(s).isStoppedBySelf()) running = s;
                if (running != null) running.onStartCommand(next, 0, ++startId);
                else services.add(Robolectric.buildService(cls, next).create().startCommand(0, ++startId).get());
            }
            // Robolectric hands the started activities back last first: start them in their order.
            List<Intent> started = new ArrayList<>();
            // Adding at the front reverses Robolectric's last-first order.
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                started.add(0, next);
            // Intents without a component are skipped; there is no class to build for them.
            for (Intent intent : started) if (intent.getComponent() != null) start(intent);
            // Advances the looper clock 20 ms; the sleep lets real threads such as sockets
            // progress meanwhile.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the looper until done holds, for at most the given real time; returns whether it holds. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // done is checked first, so a condition that already holds returns true even when
            // millis is 0.
            if (System.currentTimeMillis() > end) return false;
            run(50);
        }
        return true;
    }

    /** The lines stored in a conversation, as "sender: text". */
    public static List<String> lines(String conversation) {
        List<String> lines = new ArrayList<>();
        Conversation c = ConversationArchive.getInstance().findConversation(conversation);
        // Walks a copy, so a message added while the lines are built does not break the loop.
        if (c != null) for (Object m : new ArrayList<Object>(c.getMessages())) lines.add(((Message) m).getSender() + ": " + ((Message) m).getText());
        return lines;
    }

    /** Saves a picture of the activity's window. */
    public static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the window must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(String conversation, long time, String sender, String text) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and events may
        // arrive on other threads.
        System.out.println(conversation + " " + new SimpleDateFormat("HH:mm:ss").format(new Date(time)) + " <" + sender + "> " + text);
    }

    @Subscribe
    public void onEvent(BusChannelMessage e) { print(e.getConversation(), e.getTimestamp(), e.getSender(), e.getText()); }

    @Subscribe
    public void onEvent(BusPrivateMessage e) { print(e.getConversation(), e.getTimestamp(), e.getSender(), e.getText()); }

    @Subscribe
    public void onEvent(BusInfoMessage e) { print(e.getConversation(), e.getTimestamp(), e.getSender(), e.getText()); }

    /** The start command: -Dnick and -Dpassword are stored first when given. */
    @Test
    public void start() throws Exception {
        // With only -Dnick, the password is stored as null, which removes the key.
        if (System.getProperty("nick") != null) storeLogin(System.getProperty("nick"), System.getProperty("password"));
        EventBus.getDefault().register(this);
        Activity main = launch();
        // Never returns. Every 5 s it saves the last-started activity that is not finishing.
        while (true) {
            run(5000);
            Activity top = main;
            for (Activity a : activities) if (!a.isFinishing()) top = a;
            picture(top, new File("target/screen.png"));
        }
    }
}
