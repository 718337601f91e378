/*
 * Checks the notification list in two ways. The first way starts WebActivity, taps its
 * Notifications action and builds NotificationActivity from the intent that tap recorded. The
 * second way binds a NotificationAdapter row by hand. The first test needs ApiServer running and a
 * device id in SwingVariable so the list loads the seeded messages for that device. The second
 * test hides the toolbar and uses no server. Both tests set the web field, which tearDown takes
 * through pause, stop and destroy.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.syrorex.webapp.activity.NotificationActivity;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.adapter.NotificationAdapter;
import com.syrorex.webapp.datamember.DataMembers_Page_Menu;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The notification list that WebActivity's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    /**
     * Holds the web screen each test builds, so tearDown can end its lifecycle after the test.
     */
    private ActivityController<WebActivity> web;

    @After
    public void tearDown() {
        web.pause().stop().destroy();
    }

    /** Starts the web screen and opens the list from its action bar menu, as a user's tap does. */
    private NotificationActivity openList() {
        // Wait.until with a condition that is already true idles the main looper exactly once,
        // which runs the work that setup posted.
        web = Robolectric.buildActivity(WebActivity.class).setup();
        Wait.until(() -> true);
        Toolbar bar = web.get().findViewById(androidx.appcompat.R.id.action_bar);
        // Asserting true makes the test fail when the Notifications action can't be found and run
        // in the action bar menu.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_notifications, 0));
        // Robolectric records the started intent instead of starting the list, so the list is
        // built from that same intent and gets its extras.
        Intent listIntent = shadowOf(web.get()).getNextStartedActivity();
        return Robolectric.buildActivity(NotificationActivity.class, listIntent).setup().get();
    }

    /**
     * Scrolling first makes the RecyclerView lay out that row. findViewHolderForAdapterPosition
     * returns null for a row that isn't laid out yet, hence the wait.
     */
    private static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        Wait.until(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns a visibility constant, so the asserts compare it with VISIBLE or GONE.
     */
    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void listShowsDeviceMessagesAndSeeMoreOpensLinkAndMarksRead() throws Exception {
        // ApiServer builds each receive id as messageId-uuid, so the device id must be set before
        // the list asks for its messages.
        ApiServer.start();
        SwingVariable.ANDROID_ID = "list-device";
        SwingVariable.IS_HIDE_TOOLBAR = false;
        NotificationActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.notification_list);
        // The rows arrive asynchronously, so the count is polled rather than read once.
        Wait.until(() -> rows.getAdapter().getItemCount() == 3);

        View sale = row(rows, 0);
        assertEquals("Winter sale", ((TextView) sale.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("2026-12-01 09:30", ((TextView) sale.findViewById(R.id.notif_date)).getText().toString());
        assertEquals(View.VISIBLE, shown(sale, R.id.info_img));
        assertEquals(View.VISIBLE, shown(sale, R.id.notify_share));
        // The started intent wraps the share intent in EXTRA_INTENT. Its text is the message body,
        // a space, then the link.
        sale.findViewById(R.id.notify_share).performClick();
        Intent shared = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Half price on all coats this week https://webapp-home.example/sale", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The rows are fetched out of order, each scrolled into view on demand. This row has an
        // image but neither see-more nor share.
        View thanks = row(rows, 2);
        assertEquals(View.VISIBLE, shown(thanks, R.id.info_img));
        assertEquals(View.GONE, shown(thanks, R.id.notify_sseemore));
        assertEquals(View.GONE, shown(thanks, R.id.notify_share));

        View hours = row(rows, 1);
        assertEquals(View.GONE, shown(hours, R.id.info_img));
        assertEquals(View.VISIBLE, shown(hours, R.id.notify_sseemore));
        hours.findViewById(R.id.notify_sseemore).performClick();
        // The tap posts a read for receive id 302-list-device, which is message 302 joined to the
        // device id set above.
        Wait.until(() -> ApiServer.reads.containsKey("302-list-device"));
        // The link opens in the existing web screen's WebView, not in a new activity, and the list
        // then finishes.
        assertEquals("https://webapp-home.example/hours", shadowOf(web.get().getMainWebView()).getLastLoadedUrl());
        assertTrue(list.isFinishing());
    }

    @Test
    public void hiddenToolbarHasNoMenuAndRowWithoutLinkOrImageOpensNothing() {
        SwingVariable.IS_HIDE_TOOLBAR = true;
        web = Robolectric.buildActivity(WebActivity.class).setup();
        Wait.until(() -> true);
        assertFalse(web.get().getSupportActionBar().isShowing());
        Toolbar bar = web.get().findViewById(androidx.appcompat.R.id.action_bar);
        // With the toolbar hidden there is no Notifications item, so the list below is built
        // without an intent.
        assertNull(bar.getMenu().findItem(R.id.menu_notifications));

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // A message with empty image and post URLs, so its row has neither image nor link.
        DataMembers_Page_Menu empty = new DataMembers_Page_Menu();
        empty.imgurl = "";
        empty.posturl = "";
        empty.readDatetime = 1L;
        NotificationAdapter adapter = new NotificationAdapter(list, Collections.singletonList(empty));
        // The adapter is driven directly: the holder is created with the list's RecyclerView as
        // parent and bound to position 0, without setting the adapter on that RecyclerView.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list.findViewById(R.id.notification_list), 0);
        adapter.onBindViewHolder((NotificationAdapter.Vholder) holder, 0);
        assertEquals(View.GONE, shown(holder.itemView, R.id.info_img));
        assertEquals(View.GONE, shown(holder.itemView, R.id.notify_sseemore));
        // A row without a link opens nothing, so the list keeps running.
        holder.itemView.performClick();
        assertFalse(list.isFinishing());
    }
}
