// Stand-in for the Windows certificate store (SunMSCAPI's key store types Windows-MY and
// Windows-ROOT), for machines that are not Windows. Not part of the program: a run installs it with
// -Djava.security.properties=stubs/windows/java.security (see README). Each store reads a PKCS#12
// file named by a system property (stubs.windows.my / stubs.windows.root) whose password is in
// another (stubs.windows.my.password / stubs.windows.root.password). Like the real stores it is
// opened with load(null, null) and gives its keys with getKey(alias, null). It is read-only.
package stubs.windows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsStoreProvider extends Provider {

    public WindowsStoreProvider() {
        super("WindowsStoreStandIn", "1.0", "Stand-in for the Windows-MY and Windows-ROOT key stores");
        put("KeyStore.Windows-MY", My.class.getName());
        put("KeyStore.Windows-ROOT", Root.class.getName());
    }

    public static class My extends PKCS12Store {
        public My() {
            super("stubs.windows.my");
        }
    }

    public static class Root extends PKCS12Store {
        public Root() {
            super("stubs.windows.root");
        }
    }

    /** A read-only key store over the PKCS#12 file that the given property names. */
    abstract static class PKCS12Store extends KeyStoreSpi {
        private final String property;
        private KeyStore store;
        private char[] password;

        PKCS12Store(String property) {
            this.property = property;
        }

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
            String file = System.getProperty(property);
            if (file == null) {
                throw new java.io.IOException("Propriedade " + property + " não definida");
            }
            password = System.getProperty(property + ".password", "").toCharArray();
            try (FileInputStream in = new FileInputStream(file)) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            return call(() -> store.getKey(alias, password));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            throw new UnsupportedOperationException("Store somente leitura");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Store somente leitura");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Store somente leitura");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("Store somente leitura");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pw) {
            throw new UnsupportedOperationException("Store somente leitura");
        }

        private interface StoreCall<T> {
            T run() throws java.security.GeneralSecurityException;
        }

        // The inner store is always loaded here, so its KeyStoreException cannot happen; a key that
        // cannot be recovered is reported unchecked.
        private static <T> T call(StoreCall<T> call) {
            try {
                return call.run();
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
