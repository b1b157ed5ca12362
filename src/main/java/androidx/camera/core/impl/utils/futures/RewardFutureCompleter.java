package androidx.camera.core.impl.utils.futures;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.evdabex.config.AdMobBridge;

import completer.CompleterFactory;

import concurrent.CameraProviderFuture;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The three fields serve two roles: either a camera provider future with a scheduler, or an
 * AdMobBridge with a tag. Each callback casts them back, so only the callback matching the
 * constructor used may run.
 */
public final class RewardFutureCompleter implements CompleterFactory.AttachingResolver, OnUserEarnedRewardListener {
    public final Object target;
    public final Object argument;
    public final long duration;

    /**
     * Resolver role: attachCompleter needs target to be the future and argument to be the
     * executor.
     */
    public RewardFutureCompleter(long duration, ScheduledExecutorService executor, CameraProviderFuture future) {
        this.target = future;
        this.argument = executor;
        this.duration = duration;
    }

    @Override // completer.CompleterFactory.AttachingResolver
    public final Object attachCompleter(CompleterFactory.Completer completer) {
        return Futures.d((CameraProviderFuture) this.target, (ScheduledExecutorService) this.argument, this.duration, completer);
    }

    /**
     * Reward role: onUserEarnedReward needs target to be the bridge and argument to be the tag
     * string.
     */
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
        AdMobBridge.onRewardEarned(bridge, duration, tag, rewardItem);
    }
}
