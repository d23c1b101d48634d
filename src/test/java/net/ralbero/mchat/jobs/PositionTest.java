package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.viewpager.widget.ViewPager;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.adapter.MyPagerAdapter;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.message.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

/** Job 13 (issue 16): positions go both ways as POSITION_MESSAGE "geo:lat,lon" and show in the sender's query. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    @Test
    public void positionArrivesInTheOtherQuery() throws Exception {
        AppHost.storeLogin("u16a", "pw16a");
        Activity main = AppHost.launch();
        try (IrcPeer peer = new IrcPeer("x16a")) {
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
            AppHost.run(2000);

            // the other client's position shows in its query, opened as a page
            peer.send("PRIVMSG u16a :\u0001POSITION_MESSAGE geo:45,4642,9,19\u0001");
            assertTrue(AppHost.runUntil(() -> AppHost.lines("x16a").contains("x16a: geo:45,4642,9,19"), 10000));
            MyPagerAdapter pages = (MyPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
            assertTrue(pages.indexOfTitle("x16a") > 0);

            // from that query page the app sends its own last known position
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(pages.indexOfTitle("x16a"));
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(52.52);
            here.setLongitude(13.405);
            Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            main.onOptionsItemSelected(new RoboMenuItem(R.id.send_position));
            assertNotNull(peer.await("PRIVMSG x16a :\u0001POSITION_MESSAGE geo:52,52,13,405\u0001", 10));
            assertTrue(AppHost.runUntil(() -> AppHost.lines("x16a").contains("u16a: geo:52,52,13,405"), 5000));

            // once the sender is ignored (tapped line's action), its positions no longer show
            Message line = (Message) ConversationArchive.getInstance().findConversation("x16a").getMessages().get(0);
            ((net.ralbero.mchat.view.mChatView) main).handleMessageAction(R.id.ignore, 0, line, "x16a");
            AppHost.run(1000);
            peer.send("PRIVMSG u16a :\u0001POSITION_MESSAGE geo:1,5,2,5\u0001");
            AppHost.run(3000);
            assertFalse(AppHost.lines("x16a").contains("x16a: geo:1,5,2,5"));
        }
    }
}
