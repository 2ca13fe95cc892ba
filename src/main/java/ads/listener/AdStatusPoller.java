package ads.listener;

/** Updates the dialog's playback position and reschedules itself every 500 ms. */
public final class AdStatusPoller implements Runnable {
    public final VideoAdDialog owner;

    public AdStatusPoller(VideoAdDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.updatePlaybackPosition();
        // Reposting itself keeps the 500 ms polling going until removed from the handler.
        owner.handler.postDelayed(this, 500L);
    }
}
