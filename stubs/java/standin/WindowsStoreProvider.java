/*
 * STAND-IN for the Windows certificate store (KeyStore type "Windows-MY", which a Windows Java
 * runtime has built in through SunMSCAPI). This provider offers "Windows-MY" backed by the PKCS#12
 * file that stubs/windows-store.sh makes with keytool (system property standin.windowsStore, by
 * default stubs/work/windows-my.p12). Like the Windows store it loads with load(null, null) and
 * gives its keys whatever password is asked with.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsStoreProvider extends Provider {

    static final String FILE = System.getProperty("standin.windowsStore", "stubs/work/windows-my.p12");

    static final char[] PASSWORD = "standin".toCharArray();

    public WindowsStoreProvider() {
        super("WindowsStoreStandIn", 1.0, "Windows-MY KeyStore backed by a PKCS#12 file");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    public static class Store extends KeyStoreSpi {

        private interface StoreCall<T> {
            T run() throws Exception;
        }

        private final KeyStore p12 = call(() -> KeyStore.getInstance("PKCS12"));

        private static <T> T call(StoreCall<T> call) {
            try {
                return call.run();
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }

        public void engineLoad(InputStream stream, char[] password) {
            call(() -> {
                try (InputStream in = new FileInputStream(FILE)) {
                    p12.load(in, PASSWORD);
                }
                return null;
            });
        }

        public Key engineGetKey(String alias, char[] password) {
            return call(() -> p12.getKey(alias, PASSWORD));
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> p12.getCertificateChain(alias));
        }

        public Certificate engineGetCertificate(String alias) {
            return call(() -> p12.getCertificate(alias));
        }

        public Date engineGetCreationDate(String alias) {
            return call(() -> p12.getCreationDate(alias));
        }

        /**
         * Entries set or deleted here change only the PKCS#12 copy held in memory and never reach
         * the file, so the next engineLoad, which reads the file again, drops them; on Windows,
         * Windows-MY writes such changes to the system certificate store at once.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            call(() -> { p12.setKeyEntry(alias, key, PASSWORD, chain); return null; });
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            call(() -> { p12.setKeyEntry(alias, key, chain); return null; });
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            call(() -> { p12.setCertificateEntry(alias, cert); return null; });
        }

        public void engineDeleteEntry(String alias) {
            call(() -> { p12.deleteEntry(alias); return null; });
        }

        public Enumeration<String> engineAliases() {
            return call(() -> p12.aliases());
        }

        public boolean engineContainsAlias(String alias) {
            return call(() -> p12.containsAlias(alias));
        }

        public int engineSize() {
            return call(() -> p12.size());
        }

        public boolean engineIsKeyEntry(String alias) {
            return call(() -> p12.isKeyEntry(alias));
        }

        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> p12.isCertificateEntry(alias));
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> p12.getCertificateAlias(cert));
        }

        /** Like the Windows store, entries live in the store itself: there is no stream to write. */
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
