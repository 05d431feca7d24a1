// Stand-in for androidx.security-crypto's MasterKey. On a phone the key lives in the Android
// Keystore, a device part; here its 256 bits are kept in an app-private file, so that a later
// instance, as after a restart, gets the same key.
package androidx.security.crypto;

import android.content.Context;

import com.google.crypto.tink.subtle.Random;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class MasterKey {
  public enum KeyScheme { AES256_GCM }

  final byte[] key;

  private MasterKey(byte[] key) {
    this.key = key;
  }

  public static final class Builder {
    private final Context context;

    public Builder(Context context) {
      this.context = context.getApplicationContext();
    }

    /** AES256_GCM is the only scheme, so there is nothing to choose. */
    public Builder setKeyScheme(KeyScheme keyScheme) {
      return this;
    }

    public MasterKey build() throws IOException {
      File file = new File(context.getNoBackupFilesDir(), "master_key");
      synchronized (MasterKey.class) {
        if (!file.exists()) Files.write(file.toPath(), Random.randBytes(32));
        return new MasterKey(Files.readAllBytes(file.toPath()));
      }
    }
  }
}
