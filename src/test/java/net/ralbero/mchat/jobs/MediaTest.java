package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.adapter.MyPagerAdapter;
import net.ralbero.mchat.irc.message.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** Job 12 (issue 15): media messages, sent from the menu and received from another client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
public class MediaTest {

    /** Picks a 37x23 PNG through the menu's send_file item, as the file picker would answer. */
    static void sendPicture(Activity main) throws Exception {
        File f = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.send_file));
        Intent pick = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static boolean has(String conversation, String line) {
        return AppHost.lines(conversation).contains(line);
    }

    @Test
    public void uploadsSendsAndShowsOnlySignedLinks() throws Exception {
        AppHost.storeLogin("u15a", "pw15a");
        AppHost.showNotices();
        Activity main = AppHost.launch();
        try (IrcPeer peer = new IrcPeer("x15a")) {
            peer.send("JOIN #English CHANNEL_KEY");
            assertTrue(AppHost.identified("u15a"));

            // identified account: token, upload, then the signed link goes out as IMAGE_MESSAGE
            sendPicture(main);
            AppHost.run(3000);
            String sent = peer.await("PRIVMSG #English :\u0001IMAGE_MESSAGE https://storage.example/media/imagemessage/", 10);
            assertNotNull(sent);
            String url = sent.substring(sent.indexOf("https://"), sent.length() - 1);
            assertTrue(url.contains("X-Amz-Signature="));
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").stream().anyMatch(l -> l.startsWith("u15a: ") && l.endsWith(".jpg")), 5000));
            // two files picked in quick succession: each upload sends and shows its own file
            sendPicture(main);
            Thread.sleep(2);
            sendPicture(main);
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").stream().filter(l -> l.startsWith("u15a: ") && l.endsWith(".jpg")).distinct().count() == 3
                    && peer.received.stream().filter(l -> l.contains("IMAGE_MESSAGE https://storage.example/"))
                    .map(l -> l.replaceAll(".*-(media_\\d+\\.jpg).*", "$1")).distinct().count() == 3, 15000));

            // received: the signed link shows as an image loaded through Glide; tapping zooms it
            peer.send("PRIVMSG #English :\u0001IMAGE_MESSAGE https://storage.example/media/x.png\u0001");
            peer.send("PRIVMSG #English :\u0001IMAGE_MESSAGE https://elsewhere.example/x.png?X-Amz-Signature=1\u0001");
            peer.send("PRIVMSG #English :\u0001IMAGE_MESSAGE https://elsewhere.example/x.png?from=https://storage.example/&X-Amz-Signature=1\u0001");
            peer.send("PRIVMSG u15a :\u0001VOICE_MESSAGE " + url + "\u0001");
            peer.send("PRIVMSG #English :\u0001IMAGE_MESSAGE " + url + "\u0001");
            assertTrue(AppHost.runUntil(() -> has("#English", "x15a: " + url) && has("x15a", "x15a: " + url), 10000));
            ImageView image = imageOf(main, "x15a: " + url);
            assertTrue(AppHost.runUntil(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 37, 10000));
            image.performClick();
            ViewGroup content = main.findViewById(android.R.id.content);
            View zoom = content.getChildAt(content.getChildCount() - 1);
            assertSame(image.getDrawable(), ((ImageView) zoom).getDrawable());
            AppHost.run(500);
            assertEquals(View.VISIBLE, zoom.getVisibility());
            // unsigned links and other hosts were dropped
            assertFalse(AppHost.lines("#English").stream().anyMatch(l -> l.contains("x.png")));

            // auto-download "never": a signed link is dropped too
            Context ctx = RuntimeEnvironment.getApplication();
            ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                    .putString("PREF_AUTO_DOWNLOAD", "2").commit();
            peer.send("PRIVMSG u15a :\u0001VIDEO_MESSAGE " + url + "&never\u0001");
            peer.send("PRIVMSG u15a :ping15");
            assertTrue(AppHost.runUntil(() -> has("x15a", "x15a: ping15"), 10000));
            AppHost.run(1000);
            assertFalse(has("x15a", "x15a: " + url + "&never"));
        }
    }

    /** The row's image view of the conversation's line "sender: text" in the channel page. */
    static ImageView imageOf(Activity main, String line) {
        MyPagerAdapter pages = (MyPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        ListView list = pages.getExistingFragment(pages.indexOfTitle("#English")).getView().findViewById(R.id.messages_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            Message m = (Message) list.getItemAtPosition(list.getPositionForView(list.getChildAt(i)));
            if (line.equals(m.getSender() + ": " + m.getText())) return list.getChildAt(i).findViewById(R.id.imageView);
        }
        throw new AssertionError("no row " + line);
    }
}
