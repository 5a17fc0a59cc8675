/*
 * Drives OfferListActivity and OfferDetailActivity under Robolectric against an OffersServerStub,
 * which is started for each test with the API key taken from the game activity. Each test launches
 * a list by type and waits, sleeping and draining the main looper in turn, until the first page or
 * an alert appears. It then reads rows through the adapter and flattens their TextViews with
 * texts(). The tests cover the three list types, paging with the More row, a failure alert
 * followed by a reload on resume, opening the detail screen, and RequestManager's single UI-thread
 * callback when the server is down.
 */
package com.jalvedex.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import incremental.gbounce.gbounce;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Defaults;
import unnamed.Offer;
import unnamed.OffersServerStub;
import unnamed.Request;
import unnamed.RequestManager;
import unnamed.WebUtils;

@RunWith(RobolectricTestRunner.class)
public class OfferListActivityTest {
    String key;
    OffersServerStub server;

    /** The game's start gives the offers their API key. */
    @Before
    public void setUp() throws Exception {
        // needReload is static, so entries left by an earlier test would otherwise start reloads
        // in this one.
        PPYOffers.needReload.clear();
        key = Robolectric.buildActivity(gbounce.class).setup().get().PapayaID;
        // The stub is built with this same key, so requests that carry it succeed and any other
        // key fails, as job3 relies on.
        server = new OffersServerStub(key);
        // Defaults.baseUrl is static, so this points every later request, image downloads
        // included, at this test's stub.
        Defaults.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As the game's start does it. */
    static void init(String key) {
        // Overwrites the shared api_key entry, so every later request in the test sends this key.
        PPYOffers.initWithConfig(Robolectric.buildActivity(Activity.class).get(), new PPYOffers.Config() {
            @Override
            public String getApiKey() {
                return key;
            }
        });
    }

    /**
     * Polls up to 500 times at 10 ms each, about five seconds. After each sleep it idles the main
     * looper so posted UI-thread work such as onPostExecute runs, and it fails with "timed out" if
     * the condition never holds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns once the first page is in (page has left -1) or a failure alert is showing.
     */
    static ActivityController<OfferListActivity> launch(int type) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferListActivity.class)
                .putExtra("type", type).putExtra("uesr_id", "u1");
        ActivityController<OfferListActivity> c = Robolectric.buildActivity(OfferListActivity.class, intent).setup();
        waitFor(() -> c.get().data.page >= 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return c;
    }

    static ListView list(Activity a) {
        View root = a.findViewById(android.R.id.content);
        // Follows a fixed nesting: content root, its first child, that child's first child, whose
        // second child is the ListView. Any change to the layout's nesting breaks this lookup.
        return (ListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0)).getChildAt(1);
    }

    static View row(Activity a, int i) {
        // Asks the adapter for a fresh row view instead of a laid-out child, so a row can be
        // checked without a layout pass.
        return list(a).getAdapter().getView(i, null, list(a));
    }

    /** Every TextView's text under v, each followed by '|'. */
    static String texts(View v) {
        // Walks depth-first, so the text follows on-screen order; a leaf that is neither a
        // TextView nor a ViewGroup, such as the icon, adds nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    @Test
    public void job1_listsShowOffersAndStatus() throws Exception {
        OfferListActivity apps = launch(0).get();
        assertTrue(texts(apps.findViewById(android.R.id.content)).startsWith("Application|Gold|"));
        View row = row(apps, 0);
        assertEquals("Star Miner|Dig for stars|100|", texts(row));
        ImageView icon = (ImageView) ((ViewGroup) row).getChildAt(0);
        // The icon downloads on a background task, so the test waits for the drawable before
        // comparing its width with the stub's.
        waitFor(() -> icon.getDrawable() != null);
        assertEquals(OffersServerStub.ICON_SIZE, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        OfferListActivity offers = launch(1).get();
        assertTrue(texts(offers.findViewById(android.R.id.content)).startsWith("Offer|Gold|"));
        assertEquals("Quick Survey|Ten questions|50|", texts(row(offers, 0)));
        View noIcon = row(offers, 1);
        // The third text of this row is empty but still adds its '|', and with no icon URL the
        // image view is GONE.
        assertEquals("Newsletter|Sign up by e-mail||", texts(noIcon));
        assertEquals(View.GONE, ((ViewGroup) noIcon).getChildAt(0).getVisibility());

        OfferListActivity status = launch(2).get();
        // The status list puts Completed or Ongoing where the bonus would be, and its count of 2
        // shows it has no More row.
        assertEquals("Star Miner|Dig for stars|Completed|", texts(row(status, 0)));
        assertEquals("Quick Survey|Ten questions|Ongoing|", texts(row(status, 1)));
        assertEquals(2, list(status).getAdapter().getCount());
    }

    @Test
    public void job2_moreRowLoadsNextPage() throws Exception {
        OfferListActivity a = launch(0).get();
        // Pages hold two offers. With 2 loaded there are 3 rows, the last being More...; one click
        // makes 4 offers and 5 rows; a second click brings the fifth offer and the loop stops.
        for (int loaded = 2; loaded < 5; loaded += 2) {
            assertEquals(loaded + 1, list(a).getAdapter().getCount());
            View more = row(a, loaded);
            assertEquals("More...|", texts(more));
            list(a).performItemClick(more, loaded, loaded);
            // A final copy of loaded for the lambda.
            int before = loaded;
            waitFor(() -> a.data.offers.size() > before);
        }
        // The last page is in, so the More row is gone and all 5 rows are offers, with the first
        // page still on top.
        assertEquals(5, list(a).getAdapter().getCount());
        assertEquals("Star Miner|Dig for stars|100|", texts(row(a, 0)));
        assertEquals("Pocket Chess|Chess on the go|40|", texts(row(a, 4)));
    }

    @Test
    public void job2_moreTappedTwiceWhileItsPageLoadsAddsThatPageOnce() throws Exception {
        OfferListActivity a = launch(0).get();
        View more = row(a, 2);
        list(a).performItemClick(more, 2, 2);
        // The second click comes while the first one's request is still in flight.
        list(a).performItemClick(more, 2, 2);
        waitFor(() -> a.data.offers.size() > 2);
        // Extra time lets a second response, if one were sent, arrive before the count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly 4 offers means the second page was added once.
        assertEquals(4, a.data.offers.size());
    }

    @Test
    public void job3_failureShowsAlertAndResumeReloads() throws Exception {
        // Set before launch, so the first request uses a key the stub rejects; the alert's message
        // comes from the server.
        init("wrong-key");
        ActivityController<OfferListActivity> c = launch(1);
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Failed to load offers!", alert.getTitle());
        assertEquals("unknown api key", alert.getMessage());
        assertEquals(0, list(c.get()).getAdapter().getCount());

        init(key);
        // With the right key back in place, pausing and resuming makes the activity start the list
        // again, and this time it loads.
        c.pause().resume();
        waitFor(() -> list(c.get()).getAdapter().getCount() == 2);
        assertEquals("Quick Survey|Ten questions|50|", texts(row(c.get(), 0)));
    }

    @Test
    public void job4_tapOpensDetail() throws Exception {
        OfferListActivity a = launch(2).get();
        list(a).performItemClick(row(a, 0), 0, 0);
        // Robolectric records started activities rather than running them, so the Intent can be
        // checked and then reused to build the detail screen.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("parent", -1));
        assertEquals("app1", ((Offer) started.getSerializableExtra("offer")).offerKey);

        OfferDetailActivity d = Robolectric.buildActivity(OfferDetailActivity.class, started).setup().get();
        // Bonus and currency share one line, and the status line appears because parent is 2.
        assertEquals("Star Miner|Dig for stars|100 Gold|Completed|Install and open Star Miner.|",
                texts(d.findViewById(android.R.id.content)));
    }

    @Test
    public void requestManagerCallsBackOnceOnUiThreadWhenServerIsDown() throws Exception {
        // With the stub stopped the fetch gets no body, so the callback must receive null.
        server.stop();
        List<Object> answers = new ArrayList<>();
        // The callback records a marker string instead of the response if it runs on any thread
        // other than the test's main thread.
        Thread ui = Thread.currentThread();
        RequestManager.getInstance().send((request, response) -> answers.add(Thread.currentThread() == ui ? response : "off the UI thread"),
                new Request(WebUtils.buildApiUrl("list", null)));
        waitFor(() -> !answers.isEmpty());
        // Waits and idles again so a second callback would be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
