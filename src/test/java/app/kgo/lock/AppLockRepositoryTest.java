/*
 * Checks how login results passed to LoginPersistorImpl update an AppLockRepository. Each result
 * is a JSON login response handed to handleLoginResult, and the repository's auto-lock delay and
 * locked state are then read back. The persistor gets its global preferences and the repository
 * only through the suppliers given to init, so logout tokens land in the former and lock settings
 * in the latter. A property-change callback records the ids the repository reports when
 * applyLockState and markUnlocked change its in-memory state.
 */
package app.kgo.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.databinding.Observable;
import app.lock.AppLockProvider;
import h.a.biometric.LoginPersistorImpl;
import h.a.biometric.LoginResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import kotlinx.coroutines.GlobalScope;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app lock's settings as login results write them, and the lock state the UI follows. */
@RunWith(RobolectricTestRunner.class)
public class AppLockRepositoryTest {
    /**
     * Builds a successful response whose logoutTokenURL carries the authority as its token, so
     * each stored token can be matched to its authority; appLockTimeout is lockMs, where 0 sets no
     * lock.
     */
    static LoginResult result(String action, String authority, long lockMs) {
        return new LoginResult("{\"response\":{\"action\":\"" + action + "\",\"success\":true,\"authority\":\"" + authority
                + "\",\"logoutTokenURL\":\"http://s/logout.json?token=" + authority + "\",\"appLockTimeout\":" + lockMs + ",\"flags\":[]}}");
    }

    @Test
    public void loginResultsSetEachAuthoritysLockAndTheShortestOneLocks() {
        Context app = RuntimeEnvironment.getApplication();
        AppLockRepository repository = new AppLockRepository(app.getSharedPreferences("lock-test", Context.MODE_PRIVATE));
        android.content.SharedPreferences global = app.getSharedPreferences("global-test", Context.MODE_PRIVATE);
        // init must run before any handleLoginResult, since the persistor reaches both stores only
        // through these two suppliers.
        LoginPersistorImpl.INSTANCE.init(GlobalScope.INSTANCE, () -> global, () -> repository);
        List<Integer> changes = new ArrayList<>();
        repository.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override public void onPropertyChanged(Observable sender, int propertyId) {
                changes.add(propertyId);
            }
        });
        // A one-element array lets the lambdas count completions; four results are handled below,
        // so the final check expects 4.
        int[] done = {0};

        // a sign-in without a lock (bob) leaves the app unlockable
        LoginPersistorImpl.INSTANCE.handleLoginResult(result("login", "main", 0), () -> { done[0]++; return Unit.INSTANCE; });
        assertNull(repository.getAutoLockDelay());
        assertFalse(repository.lockedState().getEnabled());

        LoginPersistorImpl.INSTANCE.handleLoginResult(result("login", "main", 60000), () -> { done[0]++; return Unit.INSTANCE; });
        LoginPersistorImpl.INSTANCE.handleLoginResult(result("login", "alumni", 5000), () -> { done[0]++; return Unit.INSTANCE; });
        // Two authorities now hold locks of 60000 and 5000 ms, and the delay reported is the
        // smaller, 5000.
        assertEquals(Long.valueOf(5000), repository.getAutoLockDelay());
        assertEquals("http://s/logout.json?token=main", global.getString("logout-token-main", null));
        AppLockProvider.AppLockResult locked = repository.lockedState();
        assertTrue(locked.getEnabled());
        assertEquals(Arrays.asList("alumni", "main"), locked.getLockedItems());

        // the lock state is kept in memory and each change is property 6
        repository.applyLockState(locked);
        assertTrue(repository.currentState().getEnabled());
        repository.markUnlocked();
        assertFalse(repository.currentState().getEnabled());
        // The login results above changed the stored locks without adding a recorded id; only
        // applyLockState and markUnlocked did, once each.
        assertEquals(Arrays.asList(6, 6), changes);

        // signing out of one authority drops its lock and its logout token
        LoginPersistorImpl.INSTANCE.handleLoginResult(result("logout", "alumni", 0), () -> { done[0]++; return Unit.INSTANCE; });
        // With the 5000 ms lock gone, the 60000 ms lock of the remaining authority is the shortest
        // left.
        assertEquals(Long.valueOf(60000), repository.getAutoLockDelay());
        assertEquals(Arrays.asList("main"), repository.lockedState().getLockedItems());
        assertFalse(global.contains("logout-token-alumni"));
        assertEquals(4, done[0]);
    }
}
