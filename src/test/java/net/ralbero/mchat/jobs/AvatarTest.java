/*
 * Checks that the avatar list is fetched once the user list opens, that the image for a peer's
 * nick shows beside that peer's channel line, and that a later incomplete answer leaves the
 * fetched list unchanged. The app is driven through AppHost and its options menu, a peer client
 * posts the line, and the view is polled until the avatar's centre pixel has the expected colour.
 * The incomplete answer is fed directly to AvatarCache's first anonymous class as an OkHttp
 * Callback.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.model.AvatarCache;
import net.ralbero.mchat.view.fragment.ChannelFragment;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Job 17: the avatar list is fetched when the user list opens and shows beside a channel line; a malformed answer keeps it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
    /**
     * The URL expected for nick u20b, which is looked up in lowercase although the entry's name is
     * in mixed case.
     */
    static final String URL = "https://avatar-service.example/avatars/U20b.PNG"; // stubs/avatars.txt: "U20b.PNG"

    @Test
    public void fetchedListShowsBesideALineAndAMalformedAnswerKeepsIt() throws Exception {
        AppHost.storeLogin("u20a", "pw20a");
        Activity main = AppHost.launch();
        // The closeP4 item becoming visible is taken as the sign that the channel was joined.
        assertTrue(AppHost.runUntil(() -> menu(main).findItem(R.id.closeP4).isVisible(), 30000)); // joined
        // The same menu action opens the user list here and returns to the channel on its second
        // use.
        menu(main).performIdentifierAction(R.id.closeP4, 0); // the user list fetches the avatar list
        assertTrue(AppHost.runUntil(() -> AvatarCache.getInstance().getAvatarUrl("u20b") != null, 10000));
        assertEquals(URL, AvatarCache.getInstance().getAvatarUrl("u20b"));
        menu(main).performIdentifierAction(R.id.closeP4, 0); // back to the channel
        try (IrcPeer peer = new IrcPeer("u20b")) {
            peer.send("JOIN #English CHANNEL_KEY");
            peer.send("PRIVMSG #English :avatar line 20");
            // The OR forces the alpha byte to 0xff and sets the 0x40 bit of each colour channel,
            // so the compared pixel is always opaque.
            int color = "U20b.PNG".hashCode() | 0xff404040; // the stand-in's picture: a square of this colour
            assertTrue(AppHost.runUntil(() -> {
                Bitmap b = bitmap(avatarBeside(main, "avatar line 20"));
                // Only the centre pixel is compared, so scaling of the square does not change the
                // outcome.
                return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == color;
            }, 20000));
        }

        // An answer that breaks off in the middle of the list leaves the fetched list as it was.
        Constructor<?> c = Class.forName(AvatarCache.class.getName() + "$1").getDeclaredConstructor(AvatarCache.class);
        // The anonymous class's constructor is not public and takes the outer AvatarCache as its
        // only argument.
        c.setAccessible(true);
        ((Callback) c.newInstance(AvatarCache.getInstance())).onResponse(null, new Response.Builder()
                .request(new Request.Builder().url("https://avatar-service.example/avatars").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"),
                        "{\"avatars\":[{\"name\":\"u20a.gif\",\"url\":\"https://avatar-service.example/avatars/u20a.gif\"},{\"name\":\"x20a\"}]}"))
                .build());
        // The uppercase lookup still finds u20b's URL, so the earlier list stayed in place.
        assertEquals(URL, AvatarCache.getInstance().getAvatarUrl("U20B"));
        // The complete first entry of the incomplete answer was not applied either.
        assertNull(AvatarCache.getInstance().getAvatarUrl("u20a"));
    }

    static Menu menu(Activity main) {
        // Invalidating and idling the main looper rebuilds the options menu, so visibility
        // reflects the current state.
        main.invalidateOptionsMenu();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(main).getOptionsMenu();
    }

    static ImageView avatarBeside(Activity main, String text) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            // Only the #English channel page is searched, and only among its rows currently laid
            // out as children.
            if (!(f instanceof ChannelFragment) || !"#English".equals(((ChannelFragment) f).getTitle())) continue;
            ListView list = f.getView().findViewById(R.id.messages_list_view);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (text.equals(String.valueOf(((TextView) row.findViewById(R.id.message)).getText())))
                    return row.findViewById(R.id.avatar_view);
            }
        }
        return null;
    }

    /**
     * Null for a missing view or a drawable that is not a bitmap, so the polling loop simply tries
     * again.
     */
    static Bitmap bitmap(ImageView view) {
        Drawable d = view == null ? null : view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }
}
