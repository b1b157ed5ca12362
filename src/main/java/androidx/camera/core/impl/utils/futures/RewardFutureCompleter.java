/*
 * Captures a bridge, a tag and a duration at construction, and when the ads SDK reports an earned
 * reward it passes all three with the RewardItem to AdMobBridge.onRewardEarned.
 */
package androidx.camera.core.impl.utils.futures;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.evdabex.config.AdMobBridge;

/**
 * Hands a rewarded ad's reward to the AdMobBridge that showed it, with the tag of that show.
 */
public final class RewardFutureCompleter implements OnUserEarnedRewardListener {
    /**
     * Held as Object and cast back in onUserEarnedReward, so only the constructor fixes their real
     * types.
     */
    public final Object target;
    public final Object argument;
    public final long duration;

    public RewardFutureCompleter(AdMobBridge adMobBridge, String tag, long duration) {
        this.target = adMobBridge;
        this.duration = duration;
        this.argument = tag;
    }

    @Override // com.google.android.gms.ads.OnUserEarnedRewardListener
    public final void onUserEarnedReward(RewardItem rewardItem) {
        AdMobBridge bridge = (AdMobBridge) this.target;
        String tag = (String) this.argument;
        long duration = this.duration;
        // The static call takes duration before tag, the reverse of the constructor's order.
        AdMobBridge.onRewardEarned(bridge, duration, tag, rewardItem);
    }
}
