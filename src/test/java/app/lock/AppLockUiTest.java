/*
 * Checks which biometric failures BiometricOptions treats as recoverable, then drives the app
 * through two lock challenges that both end in sign-out. Setup and teardown reuse an
 * AppLockJobTest instance, so the short lock delay and data that test prepares apply here too.
 * Each case signs in, stays away longer than the lock delay, lets a scripted device answer the
 * challenge, and then checks the page shown and the lock cover.
 */
package app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import app.R;
import app.WebEngine;
import app.jobs.AppLockJobTest;
import app.jobs.RememberedLoginJobTest;
import biometric.BiometricChallenger.BiometricResult;
import biometric.BiometricChallenger.BiometricResult.BiometricFailure;
import biometric.BiometricChallenger.BiometricResult.BiometricFailure.FailureReason;
import app.kgo.biometric.BiometricOptions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lock's challenge outcomes that cannot be retried, and which outcomes may be. */
@RunWith(RobolectricTestRunner.class)
public class AppLockUiTest {
    /**
     * Held only for its shortLock and realData steps; its own tests do not run from here.
     */
    private final AppLockJobTest job = new AppLockJobTest();

    @Before
    public void shortLock() throws Exception {
        job.shortLock();
    }

    @After
    public void realData() {
        job.realData();
    }

    @Test
    public void onlyATimeoutOrADeclineMayBeRetried() {
        assertTrue(BiometricOptions.isRecoverableError(new BiometricFailure(FailureReason.TIMEOUT)));
        assertTrue(BiometricOptions.isRecoverableError(new BiometricFailure(FailureReason.CHALLENGE_DECLINED)));
        assertFalse(BiometricOptions.isRecoverableError(new BiometricFailure(FailureReason.LOCKOUT)));
        assertFalse(BiometricOptions.isRecoverableError(new BiometricFailure(FailureReason.SYSTEM_CANCELED)));
        // A success is not a failure at all, so it is not counted as recoverable either.
        assertFalse(BiometricOptions.isRecoverableError(BiometricResult.BiometricSuccess.INSTANCE));
    }

    /**
     * Signed out needs both checks: the page must say so and the lock cover must be gone, since an
     * uncovered page alone would also match a session that was simply unlocked.
     */
    static void assertSignedOut(AppDriver app) {
        String[] page = WebEngine.page(app.webView());
        assertTrue(page[1].contains("Not signed in"));
        assertFalse(AppLockJobTest.covered(app));
    }

    @Test
    public void lockoutOrNoWayToConfirmSignsOut() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            AppLockJobTest.signIn(app, "alice", "wonderland");
            AppLockJobTest.away(app, AppLockJobTest.LOCK_MS + 1000);
            // The scripted fingerprint reader answers with a lockout, one of the outcomes that
            // cannot be retried.
            app.run(new String[] {"finger", "lockout"});
            // Pumping gives the challenge result time to reach the sign-out before the page is
            // read.
            app.pump(1500);
            assertSignedOut(app);

            // signed in again, the device's secure lock screen is then turned off
            AppLockJobTest.signIn(app, "alice", "wonderland");
            // The device lock is turned off before the time away, so the next challenge finds no
            // way to confirm and a dialog explains it.
            app.run(new String[] {"device", "none"});
            AppLockJobTest.away(app, AppLockJobTest.LOCK_MS + 1000);
            app.pump(1500);
            assertEquals(app.moduleActivity().getString(R.string.biometric_not_configured_message),
                    RememberedLoginJobTest.dialogText());
            assertSignedOut(app);
        }
    }
}
