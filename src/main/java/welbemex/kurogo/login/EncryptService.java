/*
 * Encrypts a login token per host, stores it in the global shared preferences, and decrypts it
 * back on request. onHandleIntent makes a fresh 16-byte AES key and wraps it with an RSA public
 * key kept in the Android KeyStore under the alias TAG. It saves the wrapped key under TAG plus
 * the host title and the AES ciphertext under the host title alone. decryptToken reverses this: it
 * unwraps the AES key with the RSA private key, then decrypts the token. encryptRsa reads the
 * static keyStore field that onHandleIntent assigns, so that load must come first; decryptRsa
 * takes its keystore as an argument.
 */
package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.browser.BiometricOptInDialog;
import app.settings.KurogoSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

@TargetApi(21)
public class EncryptService extends IntentService {

    /**
     * Holds the raw AES key from the latest onHandleIntent run; being static, it is shared by
     * every instance and outlives the call.
     */
    public static byte[] encryptionKey = null;
    /**
     * Serves as the intent extra name for the URL, the KeyStore alias and certificate subject, and
     * the prefix of the wrapped-key preference key.
     */
    public static final String TAG = EncryptService.class.getSimpleName();
    /**
     * Set by onHandleIntent and read by encryptRsa; decryptToken loads its own local keystore
     * instead.
     */
    public static KeyStore keyStore = null;

    public EncryptService() {
        super(TAG);
    }

    /**
     * Uses the extra names onHandleIntent reads: the URL under TAG and the token under
     * loginTokenAPI.
     */
    public static Intent createIntent(Context context, String url, String token) {
        Intent intent = new Intent(context, EncryptService.class);
        intent.putExtra(TAG, url);
        intent.putExtra("loginTokenAPI", token);

        return intent;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final String baseurl = extras.getString(TAG);
            final String token = extras.getString("loginTokenAPI");
            // Both values must be non-empty; otherwise nothing is stored and an error is logged.
            if (!TextUtils.isEmpty(baseurl) && !TextUtils.isEmpty(token)) {
                final Context context = getApplicationContext();
                final String hostTitle = BiometricOptInDialog.hostTitle(baseurl);
                String token64 = null;
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // instantiate the keystore iff one has not been created
                    keyStore.load(null);
                    // Later runs reuse the existing pair, so AES keys wrapped on earlier runs can
                    // still be unwrapped by decryptToken.
                    if (!keyStore.containsAlias(TAG)) {
                        generateKeyPair(context);
                    }

                    final SharedPreferences prefs = KurogoSettings.getGlobalPrefs();

                    // create a new random encryption key for this authority
                    encryptionKey = new byte[16];
                    SecureRandom sr = new SecureRandom();
                    // Each run makes a new key that replaces the one stored for this host; 16
                    // bytes gives AES-128.
                    sr.nextBytes(encryptionKey);

                    // Only this RSA-wrapped form is written to preferences; decryptToken unwraps
                    // it to recover the raw key.
                    String encryptionKey64 = encryptRsa(encryptionKey);
                    prefs.edit().putString(TAG + hostTitle, encryptionKey64).apply();

                    // if the key is missing, recover it from its RSA encrypted base64 form
                    if (encryptionKey == null) {
                        encryptionKey = decryptRsa(Base64.decode(encryptionKey64, Base64.DEFAULT),
                                keyStore);
                    }

                    // use the encryption key with an AES algorithm to encrypt the login token
                    Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                    // The 16 raw bytes serve directly as the AES key, and decryptToken must use
                    // the same transformation and provider.
                    SecretKey key = new SecretKeySpec(encryptionKey, "AES");
                    c.init(Cipher.ENCRYPT_MODE, key);
                    // getBytes() uses the platform default charset, as does new String(decrypted)
                    // in decryptToken, so both sides depend on matching defaults.
                    byte[] result = c.doFinal(token.getBytes());

                    // encode the fully encrypted token and stash it
                    token64 = Base64.encodeToString(result, Base64.DEFAULT);
                    prefs.edit().putString(hostTitle, token64).apply();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Catches what the clauses above do not, such as UnrecoverableEntryException
                    // or InvalidAlgorithmParameterException; like them, it only prints the trace.
                    e.printStackTrace();
                }

                // token64 stays null when the try block failed before the Base64 step.
                if (token64 == null) {
                    Log.e(TAG, "failed to encrypt " +baseurl);
                } else if (KurogoSettings.getGlobalPrefs() != null) {
                    // Writes the ciphertext under the host-title key again, only when global
                    // preferences are available.
                    KurogoSettings.getGlobalPrefs().edit().putString(BiometricOptInDialog.hostTitle(baseurl), token64).apply();
                    final String msg = "Token encrypted and saved for " + baseurl;

                }
            } else {
                Log.e(TAG, "LoginResult is missing data, not saving a token");
            }
        }
    }

    /**
     * generate a new RSA key pair in the keystore under this service's alias
     */
    public static void generateKeyPair(Context context)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Validity runs from now until 30 years later; for example, a pair made in year Y expires
        // in year Y+30.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(TAG)
                .setSubject(new X500Principal("CN=" + TAG))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpg.initialize(spec);
        // The returned pair is not kept; the provider stores it under alias TAG, where
        // containsAlias and getEntry find it.
        kpg.generateKeyPair();
    }

    /**
     * encrypt the passed in data with the RSA key from the existing alias entry.
     * return the results base64 encoded
     */
    public static String encryptRsa(byte[] input) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException {
        // Needs the static keyStore already loaded; getEntry is called with no protection
        // parameter.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(TAG, null);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        // Encrypts with the public key from the entry's certificate, so only the matching private
        // key used in decryptRsa can reverse it.
        c.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, c);
        cipherOutputStream.write(input);
        // close() runs the final cipher step and flushes it; reading outputStream before this
        // would miss the ciphertext.
        cipherOutputStream.close();
        byte[] vals = outputStream.toByteArray();
        return Base64.encodeToString(vals, Base64.DEFAULT);
    }

    /**
     * decrypt the passed in data with the RSA key from the existing alias entry.
     */
    public static byte[] decryptRsa(byte[] encrypted, KeyStore keyStore) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException {
        // Unlike encryptRsa, this uses the keystore passed in, so decryptToken can supply its own
        // freshly loaded one.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(TAG, null);
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        // Reads one byte at a time until end of stream; the cipher strips the RSA padding, so a
        // key wrapped by encryptRsa comes back as its original 16 bytes.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        // Unboxes the list into a primitive array of the same length.
        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        return bytes;
    }


    /**
     * Returns the cleartext token for the URL's host, or null when either preference is missing or
     * empty, or when one of the listed exceptions is caught.
     */
    public static String decryptToken(Context context, String baseurl) {
        final SharedPreferences prefs = KurogoSettings.getGlobalPrefs();
        final String hostTitle = BiometricOptInDialog.hostTitle(baseurl);
        String encryptedToken = prefs.getString(hostTitle, null);
        String encryptedKey = prefs.getString(TAG + hostTitle, null);
        if (!TextUtils.isEmpty(encryptedToken) && !TextUtils.isEmpty(encryptedKey)) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                // Ensures an entry exists under TAG before decryptRsa looks it up.
                if (!keyStore.containsAlias(TAG)) {
                    generateKeyPair(context);
                }

                Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                // The AES key is unwrapped first, then the token is decrypted with the same
                // AES/ECB/PKCS7Padding transformation onHandleIntent used.
                byte[] keyBytes = decryptRsa(Base64.decode(encryptedKey, Base64.DEFAULT), keyStore);
                SecretKey key = new SecretKeySpec(keyBytes, "AES");
                c.init(Cipher.DECRYPT_MODE, key);
                byte[] decrypted = c.doFinal(Base64.decode(encryptedToken, Base64.DEFAULT));
                final String msg = "decrypting token for " + hostTitle;
                return new String(decrypted);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (UnrecoverableEntryException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }

            // Reached only after a caught exception, since the try block returns on success.
            Log.e(TAG, "decryption error, exception thrown");

        } else {
            Log.e(TAG, "no authority or key found " + baseurl);
        }

        return null;

    }
}
