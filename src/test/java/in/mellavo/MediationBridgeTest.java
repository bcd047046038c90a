/*
 * Checks, under Robolectric, how MediationBridge registers ad placements, loads them by group,
 * maps placements to indexes, places the banner and reports ad events to the Dart side. Each test
 * starts MainActivity through TestSupport.launch. It then reads static bridge state and the
 * messages that TestSupport.dartMessages gathers from the "flutter" log tag. ShadowLog is cleared
 * before counted calls, so counts cover only those calls.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.common.AdPlacement;
import in.mellavo.common.ads.RewardedVideoManager;
import in.mellavo.wordsearch.MainActivity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediationBridgeTest {
    private static int count(String text) {
        // Counts matches by splitting the joined Dart messages with text as a regex. The -1 limit
        // keeps trailing empty pieces, so "aXbX" split on X gives three pieces and a count of two.
        return TestSupport.dartMessages().split(text, -1).length - 1;
    }

    @Test
    public void startRegistersPlacementsThenLoadsThemByGroup() throws Exception {
        TestSupport.launch();
        Map<String, AdPlacement> rewarded = RewardedVideoManager.getPlacements();
        assertEquals(Arrays.asList("VIDEO_1"), Arrays.asList(rewarded.keySet().toArray()));
        // Start must log the interstitial placement exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("wordsearch").stream().filter(log -> log.msg.contains("interstitial placement added: 1:INTERSTITIAL")).count());
        assertTrue(TestSupport.dartMessages().contains("\"action\":\"nativeInitDone\""));

        // With surv2 on in the saved native data, rerunning initPlacements puts VIDEO_2 after
        // VIDEO_1 in the rewarded map.
        TestSupport.writeNativeData("{\"surv2\":true}");
        MediationBridge.initPlacements();
        assertEquals(Arrays.asList("VIDEO_1", "VIDEO_2"), Arrays.asList(rewarded.keySet().toArray()));
        assertEquals(5, MediationBridge.placementStates.size());
        // A freshly registered placement starts as not loaded.
        assertFalse(MediationBridge.placementStates.get("VIDEO_1"));

        ShadowLog.clear();
        // Group 1 sends no load status. Group 3 then reports two successful loads.
        MediationBridge.loadPlacements(1);
        assertEquals(0, count("updatePlacementLoadStatus"));
        MediationBridge.loadPlacements(3);
        assertEquals(2, count("\"action\":\"updatePlacementLoadStatus\",\"success\":true"));
        MediationBridge.loadPlacements(0);
        // Counts run from the clear above, so two mentions per video cover the loads of both group
        // 3 and group 0.
        assertEquals(2, count("\"adUnitName\":\"VIDEO_1\""));
        assertEquals(2, count("\"adUnitName\":\"VIDEO_2\""));
        assertTrue(MediationBridge.placementStates.get("VIDEO_2"));
    }

    @Test
    public void placementIndexesAndBannerPosition() {
        TestSupport.launch();
        Map<String, AdPlacement> rewarded = RewardedVideoManager.getPlacements();
        assertEquals(0, MediationBridge.getIndexForPlacement(rewarded.get("VIDEO_1")));
        // A separately built placement named VIDEO_2 still maps to 1. A banner placement and null
        // both give -1.
        assertEquals(1, MediationBridge.getIndexForPlacement(new AdPlacement(4, "VIDEO_2", 3, "id", "w2e", "max_2", 3)));
        assertEquals(-1, MediationBridge.getIndexForPlacement(new AdPlacement(3, "BANNER", 2, "id", "banner", "max_banner", 2)));
        assertEquals(-1, MediationBridge.getIndexForPlacement(null));

        assertTrue(MediationBridge.isBottomPlacement());
        // TOP turns bottom placement off.
        MediationBridge.bannerPosition = "TOP";
        assertFalse(MediationBridge.isBottomPlacement());
    }

    @Test
    public void adEventsReachTheDartSide() {
        TestSupport.launch();
        ShadowLog.clear();
        AdPlacement video = RewardedVideoManager.getPlacements().get("VIDEO_1");
        MediationBridge.sendRewardedVideoClosed();
        MediationBridge.sendGrantVideoReward();
        MediationBridge.sendInterstitialDismiss();
        MediationBridge.sendAfterClick(video);
        MediationBridge.sendAfterView(video);
        String dart = TestSupport.dartMessages();
        for (String action : new String[] {"rewardedVideoClosed", "grantVideoReward", "interstitialAdDismiss"}) {
            // These three events carry only the route and the action.
            assertTrue(action, dart.contains("{\"route\":\"mediation\",\"action\":\"" + action + "\"}"));
        }
        // Click and view name VIDEO_1's ad unit, max_1, not its placement name.
        assertTrue(dart.contains("\"action\":\"afterClick\",\"adUnit\":\"max_1\""));
        assertTrue(dart.contains("\"action\":\"afterView\",\"adUnit\":\"max_1\""));
    }

    @Test
    public void adViewsSitInTheGameScreen() {
        MainActivity activity = TestSupport.launch().get();
        // The bridge's root layout is the activity's own content view.
        assertSame(activity.findViewById(android.R.id.content), MediationBridge.getRootFrameLayout());

        MaxAdView banner = new MaxAdView(activity);
        NativeBridge.setAdBackgroundColor(banner);
        // The banner background becomes a ColorDrawable in black_trans.
        assertEquals(activity.getColor(R.color.black_trans), ((ColorDrawable) banner.getBackground()).getColor());
    }
}
