package unnamed;

import e.b.k.m;
import e.x.v;

import g.k;
import g.o.c.i_2;

import h.a.biometric.BiometricChallengeUi;
import h.a.biometric.BiometricSignOutCoroutine;

/**
 * One task class serves two actions chosen by mode; owner, dialog and message are cast per mode,
 * so callers must pass a BiometricChallengeUi, an m and a String.
 */
public final class DialogActionTask extends i_2 implements g.o.b.a {
   public final int mode;
   public final Object owner;
   public final Object dialog;
   public final Object message;

   public DialogActionTask(int mode, Object owner, Object dialog, Object message) {
      super(0);
      this.mode = mode;
      this.owner = owner;
      this.dialog = dialog;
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
         m dialog = (m)this.dialog;
         String message = (String)this.message;
         // The mask value 3 leaves the two null arguments at their defaults.
         v.a(ui.coroutineScope, null, null, new BiometricSignOutCoroutine(dialog, message, null), 3, null);
         return k.a;
      }
      BiometricChallengeUi.onDialogAction((BiometricChallengeUi)this.owner, (m)this.dialog, (String)this.message);
      return k.a;
   }

}
