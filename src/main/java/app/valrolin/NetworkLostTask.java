package app.valrolin;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.R;
import app.auth.HelloRequest;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Called when the network is lost. Stops pending refresh indicators and shows the network error: as the launch
 * dialog while the hello request is in flight, otherwise as the offline alert.
 */
public final class NetworkLostTask implements Runnable {
    /**
     * Stateless, so one shared instance is posted for every loss of connectivity.
     */
    public static final NetworkLostTask INSTANCE = new NetworkLostTask();

    @Override
    public void run() {
        // Null when no module activity is current. The refresh indicators are then skipped, but
        // the network error is still reported below.
        ModuleActivity activity = NetworkAwareActivity.getCurrentModuleActivity();
        if (activity != null) {
            // The bottom loader goes first, so no loading indicator stays up once the connection
            // is gone.
            activity.updateBottomLoader(false);
            SwipeRefreshLayout pullToRefreshContainer = (SwipeRefreshLayout) activity.findViewById(R.id.pullToRefreshContainer);
            // Only an active spinner is stopped; a missing container is skipped because not every
            // module layout has one.
            if (pullToRefreshContainer != null && pullToRefreshContainer.isRefreshing()) {
                pullToRefreshContainer.setRefreshing(false);
            }
        }
        // While the hello request is pending the app has not finished launching, so the blocking
        // launch dialog is used instead of the bottom bar alert. The dialog is skipped if activity
        // is null.
        if (HelloRequest.helloInFlight) {
            NetworkAwareActivity.networkErrorAtLaunch(activity);
        } else {
            NetworkAwareActivity.showNetworkAlert();
        }
    }
}
