/*
 * Finds signing certificates on a PKCS#11 smart card and signs data with SHA-256 through the DSS
 * token classes; the literal path "SIMULATION" switches every operation to a PKCS#12 file that is
 * generated on first use. A caller typically lists certificates (with or without a PIN), passes
 * one to verifyPinAndSetSession to store a session, then calls signHash, which uses the stored
 * PIN, driver path and key id for any blank arguments. Hardware operations build a driver list
 * with resolveDriverPaths and probe slots 0 to 9 of each driver. The first driver and slot that
 * work are cached in activeLibraryPath and activeSlotIndex and tried first next time. The public
 * retry wrappers repeat failures up to three times, stop at once on PIN errors, and turn messages
 * into user text with translateException.
 */
package com.cyrerix.agent.service;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class Pkcs11SigningService {

    private static final Logger log = LoggerFactory.getLogger(Pkcs11SigningService.class);
    /**
     * The path is relative, so the simulation keystore lives in the process working directory. The
     * same constant serves as keystore password, key entry password and the PIN expected in
     * simulation mode.
     */
    private static final String SIM_KEYSTORE_PATH = "simulated-test-key.p12";
    private static final String SIM_KEYSTORE_PIN = "123456";

    // Bellekte aktif e-imza oturum bilgileri (PIN, Sürücü Yolu, Anahtar ID ve Sertifika)
    private String activeLibraryPath = null;
    /**
     * Paired with activeLibraryPath as the cached driver/slot that last worked. Both are set
     * together and cleared together, and the cached-first attempt only runs when both are
     * non-null. They are plain fields of a Spring singleton, so every caller of the bean shares
     * them.
     */
    private Integer activeSlotIndex = null;
    /**
     * The session values are written only by setSession and cleared by clearSession; signHash
     * reads them as defaults when its own arguments are null or blank.
     */
    private String sessionPin = null;
    private String sessionLibraryPath = null;
    private String sessionKeyId = null;
    private CertificateInfo sessionCertificate = null;

    /**
     * Stores the values exactly as given, without checking them, and leaves the driver/slot cache
     * alone; verifyPinAndSetSession sets that cache separately for hardware sessions.
     */
    public void setSession(String pin, String libraryPath, String keyId, CertificateInfo certificate) {
        this.sessionPin = pin;
        this.sessionLibraryPath = libraryPath;
        this.sessionKeyId = keyId;
        this.sessionCertificate = certificate;
    }

    /**
     * Also drops the cached driver and slot, so the next read or signing rescans every resolved
     * driver from slot 0.
     */
    public void clearSession() {
        this.sessionPin = null;
        this.sessionLibraryPath = null;
        this.sessionKeyId = null;
        this.sessionCertificate = null;
        this.activeLibraryPath = null;
        this.activeSlotIndex = null;
        log.info("Aktif e-imza oturum verileri bellekten temizlendi.");
    }

    public CertificateInfo getSessionCertificate() {
        return sessionCertificate;
    }

    /**
     * Only the PIN and certificate count: a session stored with a null library path and null key
     * id still reports true.
     */
    public boolean hasSession() {
        return sessionPin != null && sessionCertificate != null;
    }

    // Windows/macOS işletim sistemlerine göre yaygın PKCS#11 sürücü yolları.
    // Önce kullanıcının belirttiği yol, ardından sistemdeki yaygın yollar denenir.
    private static final String[] COMMON_WINDOWS_DRIVERS = {
            "C:\\Windows\\System32\\akisp11.dll",
            "C:\\Windows\\System32\\eTPKCS11.dll",
            "C:\\Windows\\System32\\cmP11.dll",
            "C:\\Windows\\System32\\kmsp11.dll",
            "C:\\Windows\\System32\\gclib.dll",
            "C:\\Windows\\System32\\nmsp11.dll",
            "C:\\Program Files\\SafeNet\\Authentication\\SAC\\x64\\eTPKCS11.dll",
            "C:\\Program Files (x86)\\SafeNet\\Authentication\\SAC\\x32\\eTPKCS11.dll",
            // Eski 32-bit uyumlulukları (SysWOW64) ve akisp11 klasör varyasyonları
            "C:\\Program Files\\AKIS\\akisp11.dll",
            "C:\\Windows\\SysWOW64\\akisp11.dll",
            "C:\\Windows\\SysWOW64\\eTPKCS11.dll",
            "C:\\Windows\\SysWOW64\\cmP11.dll",
            "C:\\Windows\\SysWOW64\\kmsp11.dll",
            "C:\\Windows\\SysWOW64\\gclib.dll"
    };

    private static final String[] COMMON_MACOS_DRIVERS = {
            "/usr/local/lib/libakisp11.dylib",
            "/usr/local/lib/libeTPKCS11.dylib",
            "/usr/local/lib/libcmP11.dylib",
            "/usr/local/lib/libkmsp11.dylib",
            "/usr/local/lib/libgclib.dylib",
            "/Library/Frameworks/AKIS.framework/Versions/A/AKIS",
            "/Applications/Safenet/Authentication Client/Safenet Authentication Client.app/Contents/Frameworks/libeTPKCS11.dylib"
    };

    /**
     * Builds an ordered list without duplicates: the caller's path first if it is an existing
     * regular file, then the known OS driver locations that exist on disk, filtered on Windows by
     * JVM bitness. If nothing survives, a non-blank caller path is returned unchecked as a last
     * try. With a null or blank path and no installed drivers the list is empty, so the callers'
     * scan loops do nothing.
     */
    private List<String> resolveDriverPaths(String libraryPath) {
        List<String> pathsToTry = new ArrayList<>();

        // 1. Kullanıcının belirttiği yol varsa önceliklidir
        if (libraryPath != null && !libraryPath.trim().isEmpty() && !"SIMULATION".equalsIgnoreCase(libraryPath)) {
            File f = new File(libraryPath);
            if (f.exists() && f.isFile()) {
                pathsToTry.add(libraryPath);
            } else {
                log.warn("Kullanıcı tarafından belirtilen sürücü yolu diskte bulunamadı: {}", libraryPath);
            }
        }

        // 2. İşletim sistemine göre yaygın sürücü yollarını uygun bit uyumuyla filtreleyerek ekle
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            // A JVM can only load native libraries of its own bitness; sun.arch.data.model reports
            // "64" or "32". A SysWOW64 folder exists only on 64-bit Windows, where System32 holds
            // 64-bit libraries and SysWOW64 holds 32-bit ones.
            boolean is64bit = "64".equals(System.getProperty("sun.arch.data.model"));
            boolean is64bitOs = new File("C:\\Windows\\SysWOW64").exists();

            for (String drv : COMMON_WINDOWS_DRIVERS) {
                boolean includeDrv = true;

                if (is64bit) {
                    // Java 64-bitse, 32-bit (SysWOW64, x32 veya x86 içeren) yolları hariç tutuyoruz
                    if (drv.toLowerCase().contains("syswow64") || drv.toLowerCase().contains("x32") || drv.toLowerCase().contains("x86")) {
                        includeDrv = false;
                    }
                } else {
                    // Java 32-bit ve işletim sistemi 64-bit ise System32 ve 64-bit Program Files sürücülerini deneme
                    if (is64bitOs && (drv.toLowerCase().contains("system32") || (drv.toLowerCase().contains("program files") && !drv.toLowerCase().contains("program files (x86)")))) {
                        includeDrv = false;
                    }
                }

                if (includeDrv) {
                    File f = new File(drv);
                    // Sadece diskte var olan dosyaları dahil et
                    if (f.exists() && f.isFile() && !pathsToTry.contains(drv)) {
                        pathsToTry.add(drv);
                    }
                }
            }
        } else if (os.contains("mac")) {
            for (String drv : COMMON_MACOS_DRIVERS) {
                File f = new File(drv);
                if (f.exists() && f.isFile() && !pathsToTry.contains(drv)) {
                    pathsToTry.add(drv);
                }
            }
        }

        // 3. Eğer hiçbir geçerli yol bulunamadıysa ve yine de belirtilen ama doğrulanamayan bir libraryPath varsa onu deneriz
        if (pathsToTry.isEmpty() && libraryPath != null && !libraryPath.trim().isEmpty()) {
            pathsToTry.add(libraryPath);
        }

        return pathsToTry;
    }

    // Şifresiz (PIN gerektirmeden) tüm sertifikaları tarar ve döner.
    // Tüm desteklenen sürücüler ve slotlar denenir.
    public List<CertificateInfo> getCertificatesWithoutPin(String libraryPath) throws Exception {
        List<CertificateInfo> certs = new ArrayList<>();

        // The PKCS#12 file cannot be opened without a password, so the known simulation PIN is
        // used; any failure is logged and an empty list returned.
        if ("SIMULATION".equalsIgnoreCase(libraryPath)) {
            log.info("Simülasyon modunda şifresiz okuma testi (varsayılan test şifresiyle) başlatılıyor...");
            try {
                List<CertificateInfo> simCerts = getCertificatesInternal("SIMULATION", SIM_KEYSTORE_PIN);
                for (CertificateInfo c : simCerts) {
                    c.setDriverPath("SIMULATION");
                    c.setSlotIndex(0);
                    certs.add(c);
                }
            } catch (Exception e) {
                log.error("Simülasyon sertifikaları okunurken hata: ", e);
            }
            return certs;
        }

        List<String> driversToTry = resolveDriverPaths(libraryPath);
        log.info("Sifresiz sertifika taraması yapılacak PKCS#11 sürücü listesi: {}", driversToTry);

        // Her (sürücü, slot) denemesi için zaman damgası ve slot numarasıyla benzersiz bir sağlayıcı adı üretilir
        for (String drvPath : driversToTry) {
            // Each driver is probed at slot list positions 0 through 9, regardless of how many
            // slots it actually reports.
            for (int slotIndex = 0; slotIndex < 10; slotIndex++) {
                Provider provider = null;
                try {
                    // Security.addProvider does not add a provider whose name is already
                    // registered, so the name carries the current millisecond and slot index to
                    // stay unique. Backslashes are doubled so a Windows path such as
                    // C:\Windows\... survives inside the quoted library value.
                    String config = "name = DSS-Temp-" + System.currentTimeMillis() + "-" + slotIndex + "\n" +
                            "library = \"" + drvPath.replace("\\", "\\\\") + "\"\n" +
                            "slotListIndex = " + slotIndex;

                    // On the JDK, configure("--" + text) reads the configuration inline instead of
                    // from a file and returns a new configured provider. If the base provider is
                    // absent, this slot quietly yields nothing.
                    Provider baseProvider = Security.getProvider("SunPKCS11");
                    if (baseProvider != null) {
                        provider = baseProvider.configure("--" + config);
                        Security.addProvider(provider);

                        // Loading with a null password performs no login.
                        KeyStore ks = KeyStore.getInstance("PKCS11", provider);
                        ks.load(null, null); // PKCS#11 anahtar deposunu parola vermeden yükle

                        Enumeration<String> aliases = ks.aliases();
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            if (ks.isKeyEntry(alias)) {
                                java.security.cert.Certificate cert = ks.getCertificate(alias);
                                if (cert instanceof X509Certificate) {
                                    X509Certificate x509 = (X509Certificate) cert;
                                    CertificateToken certToken = new CertificateToken(x509);
                                    
                                    // The chain may be null; convertToDto then yields an empty
                                    // chain list. Each element is cast to X509Certificate.
                                    java.security.cert.Certificate[] chainCerts = ks.getCertificateChain(alias);
                                    CertificateToken[] chain = null;
                                    if (chainCerts != null) {
                                        chain = new CertificateToken[chainCerts.length];
                                        for (int k = 0; k < chainCerts.length; k++) {
                                            chain[k] = new CertificateToken((X509Certificate) chainCerts[k]);
                                        }
                                    }

                                    // The decimal serial number is the key id everywhere in this
                                    // class; findKey matches against the same string when signing.
                                    String uniqueId = x509.getSerialNumber().toString();
                                    CertificateInfo info = convertToDto(uniqueId, certToken, chain);
                                    info.setDriverPath(drvPath);
                                    info.setSlotIndex(slotIndex);
                                    certs.add(info);
                                    log.info("Sifresiz sertifika bulundu: {} (Sürücü: {}, Slot: {})", x509.getSubjectX500Principal().getName(), drvPath, slotIndex);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.debug("Sürücü: {}, Slot {} şifresiz okunamadı: {}", drvPath, slotIndex, e.getMessage());
                } finally {
                    // Runs whether loading worked or not, so the per-slot providers do not pile up
                    // in the JVM-wide provider list.
                    if (provider != null) {
                        Security.removeProvider(provider.getName());
                    }
                }
            }
        }

        return certs;
    }

    // Gelen sürücü, slot ve PIN bilgilerini DSS ile doğrular, başarılıysa oturumu başlatır.
    public boolean verifyPinAndSetSession(String libraryPath, int slotIndex, String pin, CertificateInfo cert) {
        try {
            if ("SIMULATION".equalsIgnoreCase(libraryPath)) {
                if (SIM_KEYSTORE_PIN.equals(pin)) {
                    setSession(pin, "SIMULATION", cert.getId(), cert);
                    log.info("Simülasyon e-imza oturumu başarıyla başlatıldı.");
                    return true;
                }
                return false;
            }

            PasswordInputCallback callback = new PasswordInputCallback() {
                @Override
                public char[] getPassword() {
                    return pin.toCharArray();
                }
            };

            // The token is closed on leaving the block, so the session is just the stored values;
            // every later read or signing logs in again with the stored PIN. The -1 and slotIndex
            // arguments are passed the same way as in the scan loops, so the cached slot refers to
            // the same position.
            try (Pkcs11SignatureToken token = new Pkcs11SignatureToken(libraryPath, callback, -1, slotIndex, null)) {
                List<DSSPrivateKeyEntry> keys = token.getKeys();
                // Karta giriş yapıldığını (anahtarların listelendiğini) doğrularsak oturum başlatılır
                if (keys != null && !keys.isEmpty()) {
                    setSession(pin, libraryPath, cert.getId(), cert);
                    this.activeLibraryPath = libraryPath;
                    this.activeSlotIndex = slotIndex;
                    log.info("Fiziki e-imza oturumu başarıyla doğrulandı ve başlatıldı. Sürücü: {}, Slot: {}", libraryPath, slotIndex);
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("PIN doğrulama sırasında hata oluştu: Surucu: {}, Slot: {}, Hata: {}", libraryPath, slotIndex, e.getMessage());
        }
        return false;
    }

    /**
     * Up to three attempts one second apart. Messages about an incorrect or locked PIN are
     * translated and thrown at once, because each retry would log in again with the same PIN.
     * throwIfPinError wraps such errors with the raw PKCS#11 code as message, so they match here.
     * Any other failure clears the driver cache so the next attempt rescans. Example: with no card
     * inserted checkCardPresence throws each time, and after two one-second sleeps the caller gets
     * the generic connection error carrying that message.
     */
    public List<CertificateInfo> getCertificates(String libraryPath, String pin) throws Exception {
        int maxAttempts = 3;
        Exception lastException = null;
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                return getCertificatesInternal(libraryPath, pin);
            } catch (Exception e) {
                lastException = e;
                String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                if (msg.contains("ckr_pin_incorrect") || msg.contains("pin_incorrect") || msg.contains("locked") || msg.contains("pin_locked")) {
                    throw translateException(e); // Şifre hatalıysa veya kilitliyse retry etmeyiz, hemen fırlatırız
                }
                
                log.warn("getCertificates denemesi {} basarisiz oldu. 1 saniye sonra tekrar denenecek. Hata: {}", i, e.getMessage());
                // Clearing also means a driver that stopped working is not retried first on the
                // next attempt.
                activeLibraryPath = null;
                activeSlotIndex = null;
                if (i < maxAttempts) {
                    Thread.sleep(1000);
                }
            }
        }
        throw translateException(lastException);
    }

    /**
     * Hardware flow: PC/SC presence check, then the cached driver/slot, then every driver with
     * slots 0 to 9. It returns the first combination that yields at least one certificate and
     * caches it. If no slot yields certificates, the last slot error is thrown, or an empty list
     * is returned when every slot opened but held no keys.
     */
    private List<CertificateInfo> getCertificatesInternal(String libraryPath, String pin) throws Exception {
        // Eğer donanım kart ise öncelikle kartın okuyucuda takılı olup olmadığını kontrol edelim (javax.smartcardio)
        if (!"SIMULATION".equalsIgnoreCase(libraryPath)) {
            // Throws when no reader or no card is found; a PC/SC failure itself is only logged, so
            // PKCS#11 is still tried.
            checkCardPresence();
        }

        List<CertificateInfo> certs = new ArrayList<>();

        // The caller's PIN is used as the keystore password, so a wrong simulation PIN fails when
        // the file is opened.
        if ("SIMULATION".equalsIgnoreCase(libraryPath)) {
            log.info("Simüle edilmiş sertifika yükleniyor...");
            ensureSimulationKeystoreExists();
            try (Pkcs12SignatureToken token = new Pkcs12SignatureToken(
                    new FileInputStream(SIM_KEYSTORE_PATH),
                    new KeyStore.PasswordProtection(pin.toCharArray()))) {

                List<DSSPrivateKeyEntry> keys = token.getKeys();
                for (DSSPrivateKeyEntry key : keys) {
                    CertificateToken certToken = key.getCertificate();
                    CertificateToken[] chain = key.getCertificateChain();
                    // To identify the key later during signing, use the Serial Number
                    String uniqueId = certToken.getCertificate().getSerialNumber().toString();
                    certs.add(convertToDto(uniqueId, certToken, chain));
                }
            }
            return certs;
        }

        // Denecek sürücü listesi (belirtilen yol ve varsayılanlar taranır)
        List<String> driversToTry = resolveDriverPaths(libraryPath);
        log.info("Denecek PKCS#11 sürücü listesi: {}", driversToTry);

        PasswordInputCallback callback = new PasswordInputCallback() {
            @Override
            public char[] getPassword() {
                return pin.toCharArray();
            }
        };

        Exception lastException = null;

        // 1. Önce mevcutta veya daha önceden belleğe al(ın)mış (activeLibraryPath ve activeSlotIndex) bilgileri dene
        if (activeLibraryPath != null && activeSlotIndex != null) {
            try {
                log.info("Önceki başarılı sürücü ({}) ve slot indexi ({}) deneniyor...", activeLibraryPath, activeSlotIndex);
                try (Pkcs11SignatureToken token = new Pkcs11SignatureToken(activeLibraryPath, callback, -1, activeSlotIndex, null)) {
                    List<DSSPrivateKeyEntry> keys = token.getKeys();
                    for (DSSPrivateKeyEntry key : keys) {
                        CertificateToken certToken = key.getCertificate();
                        CertificateToken[] chain = key.getCertificateChain();
                        String uniqueId = certToken.getCertificate().getSerialNumber().toString();
                        certs.add(convertToDto(uniqueId, certToken, chain));
                    }
                }
                // An empty result here means the cached slot opened but held no keys; control
                // falls through to the full scan, with the cache left set until a scan success
                // overwrites it.
                if (!certs.isEmpty()) {
                    log.info("Önbellekteki sürücü ve slot ile sertifikalar başarıyla okundu.");
                    return certs;
                }
            } catch (Exception e) {
                // A PIN error stops here instead of trying further slots with the same PIN.
                throwIfPinError(e);
                log.warn("Önbellek başarısız oldu, tüm sürücüler taranacak. Hata: {}", e.getMessage());
                activeLibraryPath = null;
                activeSlotIndex = null;
            }
        }

        // 2. Önbellek başarısızsa veya yoksa, tüm sürücü ve slot listesini tek tek tara
        for (String drvPath : driversToTry) {
            log.info("Sürücü deneniyor: {}", drvPath);
            // certs only ever holds keys from one slot, since the method returns as soon as a slot
            // adds any.
            for (int slotIndex = 0; slotIndex < 10; slotIndex++) {
                try {
                    log.info("Sertifikalar aranıyor, Sürücü: {}, Slot: {}", drvPath, slotIndex);
                    try (Pkcs11SignatureToken token = new Pkcs11SignatureToken(drvPath, callback, -1, slotIndex, null)) {
                        List<DSSPrivateKeyEntry> keys = token.getKeys();
                        for (DSSPrivateKeyEntry key : keys) {
                            CertificateToken certToken = key.getCertificate();
                            CertificateToken[] chain = key.getCertificateChain();
                            String uniqueId = certToken.getCertificate().getSerialNumber().toString();
                            certs.add(convertToDto(uniqueId, certToken, chain));
                        }
                    }
                    // Eğer bu sürücü/slot kombinasyonunda sertifika bulunduysa başarılı sonuç döndürüyoruz
                    if (!certs.isEmpty()) {
                        this.activeLibraryPath = drvPath;
                        this.activeSlotIndex = slotIndex;
                        log.info("Başarılı bağlantı kuruldu ve önbelleğe alındı. Sürücü: {}, Slot: {}", activeLibraryPath, activeSlotIndex);
                        return certs;
                    }
                } catch (Exception e) {
                    throwIfPinError(e);
                    log.debug("Sürücü: {}, Slot {} başarısız. Hata: {}", drvPath, slotIndex, e.getMessage());
                    // Only the most recent slot failure is kept, so the exception thrown below
                    // describes the last driver and slot tried.
                    lastException = e;
                }
            }
        }

        // Thrown untranslated; getCertificates does the translation.
        if (certs.isEmpty() && lastException != null) {
            throw lastException;
        }

        return certs;
    }

    /**
     * Blank arguments fall back to the session, so a caller with a session can pass null for path,
     * PIN and key id. The key id may still end up null, in which case findKey uses the first key.
     * Retries, PIN handling and cache clearing match getCertificates, and the result is the Base64
     * signature value.
     */
    public String signHash(String libraryPath, String pin, String keyId, byte[] toBeSignedBytes) throws Exception {
        String finalLibPath = (libraryPath != null && !libraryPath.trim().isEmpty()) ? libraryPath : sessionLibraryPath;
        String finalPin = (pin != null && !pin.trim().isEmpty()) ? pin : sessionPin;
        String finalKeyId = (keyId != null && !keyId.trim().isEmpty()) ? keyId : sessionKeyId;

        // Only path and PIN are required; the check runs before any card access or retry.
        if (finalLibPath == null || finalPin == null) {
            throw new Exception("Aktif bir e-imza oturumu bulunamadı! Lütfen önce e-imza kartınıza bağlanın.");
        }

        int maxAttempts = 3;
        Exception lastException = null;
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                return signHashInternal(finalLibPath, finalPin, finalKeyId, toBeSignedBytes);
            } catch (Exception e) {
                lastException = e;
                String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                if (msg.contains("ckr_pin_incorrect") || msg.contains("pin_incorrect") || msg.contains("locked") || msg.contains("pin_locked")) {
                    throw translateException(e);
                }
                
                log.warn("signHash denemesi {} basarisiz oldu. 1 saniye sonra tekrar denenecek. Hata: {}", i, e.getMessage());
                activeLibraryPath = null;
                activeSlotIndex = null;
                if (i < maxAttempts) {
                    Thread.sleep(1000);
                }
            }
        }
        throw translateException(lastException);
    }

    /**
     * Same search order as getCertificatesInternal: PC/SC check, simulation file, cached
     * driver/slot, then every driver with slots 0 to 9. Each attempt opens its own token, selects
     * the key by serial number and signs with SHA-256. The first slot that signs is cached and its
     * signature returned as Base64.
     */
    private String signHashInternal(String libraryPath, String pin, String keyId, byte[] toBeSignedBytes) throws Exception {
        if (!"SIMULATION".equalsIgnoreCase(libraryPath)) {
            checkCardPresence();
        }

        ToBeSigned toBeSigned = new ToBeSigned(toBeSignedBytes);
        SignatureValue signatureValue = null;

        // 1. Simülasyon durumu
        if ("SIMULATION".equalsIgnoreCase(libraryPath)) {
            log.info("Simülasyon kartı ile imza atılıyor...");
            ensureSimulationKeystoreExists();
            try (Pkcs12SignatureToken token = new Pkcs12SignatureToken(
                    new FileInputStream(SIM_KEYSTORE_PATH),
                    new KeyStore.PasswordProtection(pin.toCharArray()))) {

                List<DSSPrivateKeyEntry> keys = token.getKeys();
                // If the keys do not contain the requested serial, findKey throws. In the scan
                // loops this counts as that slot's failure, so the next slot is tried.
                DSSPrivateKeyEntry targetKey = findKey(keys, keyId);
                signatureValue = token.sign(toBeSigned, DigestAlgorithm.SHA256, targetKey);
            }
            return Base64.getEncoder().encodeToString(signatureValue.getValue());
        }

        // 2. Fiziksel kart akışı ve slot taraması
        List<String> driversToTry = resolveDriverPaths(libraryPath);

        PasswordInputCallback callback = new PasswordInputCallback() {
            @Override
            public char[] getPassword() {
                return pin.toCharArray();
            }
        };

        Exception lastException = null;

        // Daha önce başarılı bağlantı kurulmuş sürücü ve slot'u önce dene
        if (activeLibraryPath != null && activeSlotIndex != null) {
            try {
                log.info("İmza için önbellekteki sürücü ({}) ve slot ({}) deneniyor...", activeLibraryPath, activeSlotIndex);
                try (Pkcs11SignatureToken token = new Pkcs11SignatureToken(activeLibraryPath, callback, -1, activeSlotIndex, null)) {
                    List<DSSPrivateKeyEntry> keys = token.getKeys();
                    DSSPrivateKeyEntry targetKey = findKey(keys, keyId);
                    signatureValue = token.sign(toBeSigned, DigestAlgorithm.SHA256, targetKey);
                }
                if (signatureValue != null) {
                    return Base64.getEncoder().encodeToString(signatureValue.getValue());
                }
            } catch (Exception e) {
                // A PIN error is rethrown before the cache is cleared, so the cached driver/slot
                // survives a mistyped PIN.
                throwIfPinError(e);
                log.warn("İmza için önbellek başarısız oldu, tüm sürücüler taranacak. Hata: {}", e.getMessage());
                activeLibraryPath = null;
                activeSlotIndex = null;
            }
        }

        // Diğer sürücü ve slotları tara
        for (String drvPath : driversToTry) {
            for (int slotIndex = 0; slotIndex < 10; slotIndex++) {
                try {
                    log.info("İmza işlemi deneniyor. Sürücü: {}, Slot: {}", drvPath, slotIndex);
                    try (Pkcs11SignatureToken token = new Pkcs11SignatureToken(drvPath, callback, -1, slotIndex, null)) {
                        List<DSSPrivateKeyEntry> keys = token.getKeys();
                        DSSPrivateKeyEntry targetKey = findKey(keys, keyId);
                        signatureValue = token.sign(toBeSigned, DigestAlgorithm.SHA256, targetKey);
                    }

                    // The cache is updated only after a signature is produced, so a slot that
                    // opens but lacks the key is never cached.
                    if (signatureValue != null) {
                        // İmza başarılıysa önbelleğe al
                        this.activeLibraryPath = drvPath;
                        this.activeSlotIndex = slotIndex;
                        log.info("İmza işlemi başarılı. Sürücü ve slot önbelleğe alındı: {}, Slot: {}", activeLibraryPath, activeSlotIndex);
                        return Base64.getEncoder().encodeToString(signatureValue.getValue());
                    }
                } catch (Exception e) {
                    throwIfPinError(e);
                    log.debug("İmza için Sürücü: {}, Slot {} başarısız. Hata: {}", drvPath, slotIndex, e.getMessage());
                    lastException = e;
                }
            }
        }

        // When every slot failed, the last slot error is rethrown for signHash to translate.
        if (signatureValue == null) {
            if (lastException != null) {
                throw lastException;
            }
        }

        return Base64.getEncoder().encodeToString(signatureValue.getValue());
    }

    /**
     * Uses the default PC/SC terminal factory. It throws a user message when no reader is listed
     * or when no listed reader holds a card; a card in any one reader passes. Only CardException
     * is caught, for example when PC/SC cannot be reached, and it is logged so the PKCS#11 path
     * still runs. The two messages thrown above are plain Exceptions and pass through.
     */
    private void checkCardPresence() throws Exception {
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            
            if (terminals == null || terminals.isEmpty()) {
                throw new Exception("Bilgisayara bağlı herhangi bir e-imza kart okuyucusu bulunamadı! Lütfen kart okuyucunuzun USB bağlantısını kontrol edin.");
            }

            boolean cardFound = false;
            for (CardTerminal terminal : terminals) {
                if (terminal.isCardPresent()) {
                    cardFound = true;
                    break;
                }
            }

            if (!cardFound) {
                throw new Exception("Akıllı kart okuyucuda e-imza kartı bulunamadı! Lütfen kartınızın okuyucuya doğru takıldığından emin olun.");
            }
        } catch (javax.smartcardio.CardException e) {
            log.warn("PC/SC (javax.smartcardio) üzerinden akıllı kart kontrolü yapılamadı, PKCS#11 ile devam ediliyor. Hata: {}", e.getMessage());
        }
    }

    /**
     * Matches keywords in the lower-cased message, and the first match wins in this order:
     * incorrect PIN (also any message containing "password"), token not present, device error, bad
     * slot, locked PIN. Anything else gets a generic prefix plus the original message. Example:
     * "CKR_PIN_LOCKED" becomes "ckr_pin_locked", contains neither pin_incorrect nor password,
     * misses the next three checks and yields the locked-PIN text.
     */
    private Exception translateException(Exception e) {
        String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
        if (msg.contains("ckr_pin_incorrect") || msg.contains("password") || msg.contains("pin_incorrect")) {
            return new Exception("E-İmza kart şifreniz (PIN) hatalıdır! Lütfen kontrol edip tekrar deneyin.");
        } else if (msg.contains("ckr_token_not_present") || msg.contains("token_not_present") || msg.contains("token not present")) {
            return new Exception("Akıllı kart okuyucuda e-imza kartı bulunamadı! Lütfen kartınızın okuyucuya doğru takıldığından emin olun.");
        } else if (msg.contains("ckr_device_error") || msg.contains("device error") || msg.contains("device_error")) {
            return new Exception("E-İmza kart okuyucusuyla iletişim kurulurken bir cihaz hatası oluştu! Kartınızı çıkarıp tekrar takmayı deneyebilirsiniz.");
        } else if (msg.contains("bad slot id") || msg.contains("ckr_slot_id_invalid") || msg.contains("slot_id_invalid")) {
            return new Exception("Geçersiz kart yuvası (Slot ID) hatası! Kart sürücü (.dll/.dylib) yolunun veya kart okuyucunun doğru bağlandığından emin olun.");
        } else if (msg.contains("ckr_pin_locked") || msg.contains("pin_locked") || msg.contains("pin locked")) {
            return new Exception("E-İmza kart şifreniz (PIN) kilitlenmiştir! Lütfen PUK kodu ile şifrenizi sıfırlayın.");
        }
        return new Exception("E-İmza kart bağlantı hatası: " + e.getMessage());
    }

    // Kök neden PIN hatasıysa diğer slotlar ve tekrar denemeler aynı PIN ile yeniden giriş yapıp kartı kilitleyebilir; hata hemen fırlatılır
    private void throwIfPinError(Exception e) throws Exception {
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String rootMsg = root.getMessage() != null ? root.getMessage() : "";
        if (rootMsg.contains("CKR_PIN_INCORRECT") || rootMsg.contains("CKR_PIN_LOCKED")) {
            throw new Exception(rootMsg, e);
        }
    }

    /**
     * Matches by decimal serial number. With a null keyId and no match the first key is used. An
     * empty key list, or a non-null id with no match, throws; an empty-string id gets no fallback.
     */
    private DSSPrivateKeyEntry findKey(List<DSSPrivateKeyEntry> keys, String keyId) {
        for (DSSPrivateKeyEntry key : keys) {
            String currentKeyId = key.getCertificate().getCertificate().getSerialNumber().toString();
            if (currentKeyId.equals(keyId)) {
                return key;
            }
        }
        // Anahtar ID verilmemişse varsayılan olarak ilk özel anahtarı döndür
        if (keyId == null && !keys.isEmpty()) {
            return keys.get(0);
        }
        throw new IllegalStateException("Kart içerisinde imzalama yapılabilecek özel anahtar bulunamadı.");
    }

    /**
     * Subject and issuer use X500Principal.getName(), which gives RFC 2253 form. The certificate
     * and each chain entry are Base64 of their DER encoding, and a null chain gives an empty list.
     * The id is passed separately, though every caller here passes the serial number.
     */
    private CertificateInfo convertToDto(String id, CertificateToken certToken, CertificateToken[] chain) {
        X509Certificate x509 = certToken.getCertificate();
        String subject = x509.getSubjectX500Principal().getName();
        String issuer = x509.getIssuerX500Principal().getName();
        String serialNumber = x509.getSerialNumber().toString();
        String certBase64 = Base64.getEncoder().encodeToString(certToken.getEncoded());

        List<String> chainBase64 = new ArrayList<>();
        if (chain != null) {
            for (CertificateToken chainCert : chain) {
                chainBase64.add(Base64.getEncoder().encodeToString(chainCert.getEncoded()));
            }
        }

        return new CertificateInfo(id, subject, issuer, serialNumber, certBase64, chainBase64);
    }

    /**
     * synchronized so two first calls cannot both generate and write the file. The file is only
     * created when absent: a self-signed RSA 2048 certificate with the current time in
     * milliseconds as serial, valid for one year. An existing file is never regenerated. Errors
     * are only logged, so the following FileInputStream reports the missing file instead.
     */
    private synchronized void ensureSimulationKeystoreExists() {
        try {
            File p12File = new File(SIM_KEYSTORE_PATH);
            if (!p12File.exists()) {
                log.info("Test sertifikası bulunamadı. Otomatik olarak simülatör sertifikası oluşturuluyor...");
                
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                KeyPair kp = kpg.generateKeyPair();

                java.security.cert.Certificate[] chain = new java.security.cert.Certificate[1];
                
                X500Name subject = new X500Name("CN=Örnek Kurum Simülasyon Test Sertifikası, O=Örnek Kurum, C=TR");
                BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
                Date notBefore = new Date();
                // 365L forces long arithmetic: 365*24*60*60*1000 = 31,536,000,000 ms, which is
                // above the int maximum of 2,147,483,647.
                Date notAfter = new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);

                X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                        subject, serial, notBefore, notAfter, subject, kp.getPublic());
                // A BouncyCastle provider instance is passed directly to the signer and converter,
                // so nothing is registered in the JVM-wide provider list.
                ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                        .setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider())
                        .build(kp.getPrivate());
                X509Certificate certificate = new JcaX509CertificateConverter()
                        .setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider())
                        .getCertificate(certBuilder.build(signer));
                chain[0] = certificate;

                // The entry password equals the store password, so opening the file with the
                // simulation PIN also unlocks the key.
                ks.setKeyEntry("simulated-key", kp.getPrivate(), SIM_KEYSTORE_PIN.toCharArray(), chain);

                try (FileOutputStream fos = new FileOutputStream(p12File)) {
                    ks.store(fos, SIM_KEYSTORE_PIN.toCharArray());
                }
                log.info("Simülatör sertifikası başarıyla oluşturuldu ve '{}' dosyasına kaydedildi.", SIM_KEYSTORE_PATH);
            }
        } catch (Exception e) {
            log.error("Simülatör sertifikası oluşturulurken hata oluştu: ", e);
        }
    }

    /**
     * Certificate data returned to callers; id is the decimal serial used as key id. driverPath
     * and slotIndex are filled only by getCertificatesWithoutPin and stay null for results of
     * getCertificates.
     */
    public static class CertificateInfo {
        private String id;
        private String subject;
        private String issuer;
        private String serialNumber;
        private String certificateBase64;
        private List<String> certificateChainBase64;
        private String driverPath;
        private Integer slotIndex;

        public CertificateInfo(String id, String subject, String issuer, String serialNumber, String certificateBase64, List<String> certificateChainBase64) {
            this.id = id;
            this.subject = subject;
            this.issuer = issuer;
            this.serialNumber = serialNumber;
            this.certificateBase64 = certificateBase64;
            this.certificateChainBase64 = certificateChainBase64;
        }

        public String getId() { return id; }
        public String getSubject() { return subject; }
        public String getIssuer() { return issuer; }
        public String getSerialNumber() { return serialNumber; }
        public String getCertificateBase64() { return certificateBase64; }
        public List<String> getCertificateChainBase64() { return certificateChainBase64; }
        public String getDriverPath() { return driverPath; }
        public void setDriverPath(String driverPath) { this.driverPath = driverPath; }
        public Integer getSlotIndex() { return slotIndex; }
        public void setSlotIndex(Integer slotIndex) { this.slotIndex = slotIndex; }
    }
}
