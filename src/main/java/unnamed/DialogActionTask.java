package unnamed;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import h.a.biometric.BiometricChallengeUi;

/**
 * One task class serves two actions chosen by mode; owner, activity and message are cast per mode,
 * so callers must pass a BiometricChallengeUi, an AppCompatActivity and a String.
 */
public final class DialogActionTask implements Function0 {
   public final int mode;
   public final Object owner;
   public final Object activity;
   public final Object message;

   public DialogActionTask(int mode, Object owner, Object activity, Object message) {
      this.mode = mode;
      this.owner = owner;
      this.activity = activity;
      this.message = message;
   }

   // Mode 0 handles the action directly, mode 1 launches it in the owner's coroutine scope.
   @Override
   public final Object invoke() {
      int mode = this.mode;
      if (mode != 0) {
         if (mode != 1) {
            // Any mode other than 0 or 1 throws here.
            throw null;
         }
         BiometricChallengeUi ui = (BiometricChallengeUi)this.owner;
         AppCompatActivity activity = (AppCompatActivity)this.activity;
         String message = (String)this.message;
         ui.signOut(activity, message);
         return Unit.INSTANCE;
      }
      ((BiometricChallengeUi)this.owner).tryAuthenticate((AppCompatActivity)this.activity, (String)this.message);
      return Unit.INSTANCE;
   }

}
