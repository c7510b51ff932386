/*
 * Encrypts a login token per host with an AES-GCM key held in the Android KeyStore, and decrypts
 * it again. Each host title is its own KeyStore alias, created on first use by getOrCreateKey.
 * onHandleIntent encrypts the token, then saves the Base64 IV under TAG plus the host title and
 * the ciphertext under the host title. decryptToken reads both back and needs the same key. The
 * ciphertext goes under the same host-title key that EncryptService writes, while the IV key
 * differs from EncryptService's wrapped-key entry because the two TAG values differ.
 */
package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.browser.BiometricOptInDialog;
import app.settings.KurogoSettings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@TargetApi(Build.VERSION_CODES.M)
public class EncryptServiceV23 extends IntentService {
    /**
     * Names the URL intent extra and prefixes the per-host IV preference key.
     */
    public static final String TAG = EncryptServiceV23.class.getSimpleName();

    public EncryptServiceV23() {
        super(TAG);
    }

    /**
     * Uses the extra names onHandleIntent reads: the URL under TAG and the token under
     * loginTokenAPI.
     */
    public static Intent createIntent(Context context, String url, String token) {
        Intent intent = new Intent(context, EncryptServiceV23.class);
        intent.putExtra(TAG, url);
        intent.putExtra("loginTokenAPI", token);
        final String msg = "starting service " + TAG;
        return intent;
    }

    /**
     * Tries to decrypt the stored base64 encoded token for the passed in base url with its AES key
     * from the Android KeyStore.
     *
     * @return cleartext of token, or null if not found or decryption fails
     */
    public static String decryptToken(String baseUrl) {
        SharedPreferences prefs = KurogoSettings.getGlobalPrefs();
        final String hostTitle = BiometricOptInDialog.hostTitle(baseUrl);
        String encryptedToken = prefs.getString(hostTitle, null);
        // A missing or empty ciphertext skips the key lookup and logs an error.
        if(!TextUtils.isEmpty(encryptedToken)) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // If the host's alias is missing, a new key is generated here; that key cannot
                // verify the stored tag, so doFinal throws a BadPaddingException subtype and null
                // is returned.
                SecretKey key = getOrCreateKey(hostTitle);

                // Reads the IV written by onHandleIntent; without it the GCM parameters cannot be
                // built, so the method returns null early.
                String vectorString = prefs.getString(TAG + hostTitle, "");
                if (TextUtils.isEmpty(vectorString)) {
                    Log.e(TAG, "failed to retrieve vector " + baseUrl);
                    return null;
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, key,
                            new GCMParameterSpec(128, Base64.decode(vectorString, Base64.DEFAULT)));
                    // doFinal both decrypts and checks the tag, so a wrong key, a wrong IV or
                    // altered ciphertext throws instead of returning garbage.
                    byte[] decrypted = cipher.doFinal(Base64.decode(encryptedToken, Base64.DEFAULT));
                    final String msg = "decrypt token for " + baseUrl;
                    return new String(decrypted);
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (CertificateException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (BadPaddingException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            }
            // Reached only after a caught exception; the success path returns inside the try.
            Log.e(TAG, "decryption error, exception thrown");
        } else {
            Log.e(TAG, "failed to decrypt " + baseUrl);
        }

        return null;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A missing extras bundle is logged before returning.
        if (intent.getExtras() == null) {
            Log.e(TAG, "LoginResult is missing data, intent.getExtras() returned null");
            return;
        }

        final String baseurl = intent.getExtras().getString(TAG);
        final String token = intent.getExtras().getString("loginTokenAPI");
        if (TextUtils.isEmpty(baseurl) || TextUtils.isEmpty(token)) {
            Log.e(TAG, "LoginResult is missing data, not saving the token");
        } else {
            final Context context = getApplicationContext();
            final String hostTitle = BiometricOptInDialog.hostTitle(baseurl);
            String encryptedToken = null;
            try {
                // The alias is the host title, so each host gets its own key.
                SecretKey key = getOrCreateKey(hostTitle);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the KeyStore cipher generates one; it is read back with
                // getIV after encryption.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] encrypted = cipher.doFinal(token.getBytes());
                encryptedToken = Base64.encodeToString(encrypted, Base64.DEFAULT);
                // The IV must be kept alongside the ciphertext because decryptToken cannot rebuild
                // the GCM parameters without it.
                byte[] iv = cipher.getIV();

                SharedPreferences prefs = KurogoSettings.getGlobalPrefs();
                // Both entries go through one editor and a single apply, so the IV and the
                // ciphertext are committed together.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(TAG + hostTitle, Base64.encodeToString(iv, Base64.DEFAULT));
                edit.putString(hostTitle, encryptedToken).apply();

            } catch (UserNotAuthenticatedException e) {
                // UserNotAuthenticatedException and KeyPermanentlyInvalidatedException are
                // subclasses of InvalidKeyException, so Java requires them to be caught before the
                // multi-catch below; here they are only logged.
                Log.w(TAG, "failed to encrypt " + e.getMessage());
            } catch (KeyPermanentlyInvalidatedException e) {
                Log.w(TAG, "failed to encrypt " + e.getMessage());
            } catch (BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                Log.w(TAG, "failed to encrypt " + e.getMessage());
                // These are wrapped and rethrown, so they propagate out of onHandleIntent
                // unchecked instead of only being logged like the other exceptions.
                throw new RuntimeException(e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to encrypt " + e.getMessage());
            } catch (CertificateException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to encrypt " + e.getMessage());
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to encrypt " + e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to encrypt " + e.getMessage());
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to encrypt " + e.getMessage());
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            // An empty value means the try block failed before the ciphertext was encoded.
            if (TextUtils.isEmpty(encryptedToken)) {
                Log.w(TAG, "failed to encrypt " + baseurl);
            } else {
                // Writes the ciphertext under the host-title key once more, outside the try block.
                KurogoSettings.getGlobalPrefs().edit().putString(BiometricOptInDialog.hostTitle(baseurl), encryptedToken).apply();
                final String msg = "encrypted token for " + baseurl;
            }
        }
    }

    /**
     * Attempt to return a key for the passed in {@link android.security.KeyStore} identifier. If
     * the passed in baseUrl is not found in the {@link android.security.KeyStore}, try to create
     * it. If creation fails, throw an exception.
     * @param baseUrl used to identify the entity this encryption key is associated with.
     * @return key a SecretKey either newly created or loaded from the Android KeyStore
     */
    public static SecretKey getOrCreateKey(String baseUrl) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Callers pass the host title, which becomes the alias.
        if(!keyStore.containsAlias(baseUrl)) {
            // Create new key if needed
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key may only be used with GCM and no padding, which matches the
            // AES/GCM/NoPadding transformation both callers request;
            // setRandomizedEncryptionRequired(false) permits a caller-supplied IV.
            keyGenerator.init(new KeyGenParameterSpec.Builder(baseUrl,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            // The provider stores the generated key under the alias, so the next call takes the
            // getKey branch.
            return keyGenerator.generateKey();
        } else {
            // The key is read with a null password, the form used for AndroidKeyStore entries.
            return (SecretKey) keyStore.getKey(baseUrl, null);
        }
    }

}
