/*
 * Exposes REST endpoints under /api/agent that a web page calls to list signing certificates, sign
 * Base64-supplied data and end a signing session, handing all token work to Pkcs11SigningService.
 * A certificate request without a PIN opens a Swing selection dialog on the event thread and
 * blocks its HTTP thread until the user answers; an approved choice is stored with setSession. A
 * sign request without a PIN uses that stored session when hasSession reports one. Requests that
 * carry a PIN go straight to the service, with "SIMULATION" substituted for a blank library path.
 * Failures return JSON bodies with a single error field, built from the nested DTO classes.
 */
package com.cyrerix.agent.controller;

import com.cyrerix.agent.gui.CertificateSelectionDialog;
import com.cyrerix.agent.service.Pkcs11SigningService;
import com.cyrerix.agent.service.Pkcs11SigningService.CertificateInfo;

import java.awt.Desktop;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/agent")
public class AgentController {

    /**
     * The session that /sign consults through hasSession is stored in this service by setSession
     * and removed by clearSession.
     */
    @Autowired
    private Pkcs11SigningService signingService;

    // 1. Sağlık kontrolü / Bağlantı testi
    @GetMapping
    public ResponseEntity<String> healthCheck() {
        // Plain-text body, so a caller can check that the agent is reachable without parsing JSON.
        return ResponseEntity.ok("Örnek E-İmza Ajanı Aktif ve Çalışıyor (HTTPS)");
    }

    // GET isteklerinde listeleme yapılmaz, yalnızca bilgi mesajı döner
    @GetMapping("/certificates")
    public ResponseEntity<String> getCertificatesGet() {
        // Listing needs POST with a JSON body; GET only confirms that the endpoint exists.
        return ResponseEntity.ok("Sertifika listeleme servisi aktiftir. Lütfen e-imza işlemlerini web portalı üzerinden başlatın.");
    }

    // 2. Takılı sertifikaları listeleme
    @PostMapping("/certificates")
    public ResponseEntity<?> getCertificates(@RequestBody CertificateRequest request) {
        try {
            String pin = request.getPin();
            String libraryPath = request.getLibraryPath();

            // PIN boşsa sertifika ve PIN seçimi için GUI penceresi açıyoruz
            if (pin == null || pin.trim().isEmpty()) {
                // The lambda can capture only effectively final locals, so each one-element array
                // carries a result out of the invokeAndWait block.
                final CertificateInfo[] selectedCert = new CertificateInfo[1];
                final String[] selectedPin = new String[1];
                final String[] selectedLibPath = new String[1];
                final boolean[] approved = new boolean[1];
                final Exception[] guiException = new Exception[1];

                // invokeAndWait runs the block on the Swing event thread and blocks this request
                // thread until it returns; interruption or wrapping exceptions reach the outer
                // catch and give a 500.
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        // Ajan penceresini pencere listesinden isimle bul
                        Frame parentFrame = null;
                        for (Frame f : Frame.getFrames()) {
                            // Finds the status window by comparing titles, so this string must
                            // match the title DssAgentApplication gives its frame; if none
                            // matches, parentFrame stays null and the dialog has no owner.
                            if (f.getTitle().equals("Örnek E-İmza Ajanı")) {
                                parentFrame = f;
                                break;
                            }
                        }
                        
                        // Desktop API üzerinden windows foreground izni talep et
                        try {
                            if (Desktop.isDesktopSupported()) {
                                Desktop desktop = Desktop.getDesktop();
                                if (desktop.isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
                                    // Asks the OS to bring the agent to the front; any failure
                                    // only affects focus, so it is ignored.
                                    desktop.requestForeground(true);
                                }
                            }
                        } catch (Exception ignored) {}
                        
                        if (parentFrame != null) {
                            // A hidden or minimised status window is restored first so the dialog
                            // is not opened over an invisible owner.
                            if (!parentFrame.isVisible()) {
                                parentFrame.setVisible(true);
                            }
                            parentFrame.setState(Frame.NORMAL);
                            parentFrame.toFront();
                        }
                        
                        CertificateSelectionDialog dialog = new CertificateSelectionDialog(parentFrame, signingService);
                        // Pencereyi en öne taşı ve yapışkan (alwaysOnTop) yap
                        dialog.setAlwaysOnTop(true);
                        dialog.toFront();
                        dialog.requestFocus();
                        
                        dialog.setVisible(true);
                        
                        // The results are read right after setVisible(true) returns, so this
                        // relies on that call not returning before the user has answered.
                        if (dialog.isApproved()) {
                            selectedCert[0] = dialog.getSelectedCertificate();
                            selectedPin[0] = dialog.getSelectedPin();
                            selectedLibPath[0] = dialog.getSelectedLibraryPath();
                            approved[0] = true;
                        }
                    } catch (Exception ex) {
                        // Exceptions are stored here and rethrown below so they end in the same
                        // 500 response as any other failure.
                        guiException[0] = ex;
                    }
                });

                if (guiException[0] != null) {
                    throw guiException[0];
                }

                // An approval that yields no certificate is treated like a cancellation and gets
                // the 400 response.
                if (approved[0] && selectedCert[0] != null) {
                    // Kullanıcı seçim yaptı, oturumu (session) kalıcılaştır
                    signingService.setSession(selectedPin[0], selectedLibPath[0], selectedCert[0].getId(), selectedCert[0]);
                    List<CertificateInfo> certs = new ArrayList<>();
                    certs.add(selectedCert[0]);
                    return ResponseEntity.ok(certs);
                } else {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ErrorResponse("Sertifika seçimi kullanıcı tarafından iptal edildi."));
                }
            } else {
                // PIN verilmişse doğrudan varsayılan bir kütüphane yolu veya belirtilen yol ile sertifikaları al
                if (libraryPath == null || libraryPath.trim().isEmpty()) {
                    // With a PIN but a blank library path, the request is sent to the service
                    // under the literal name "SIMULATION".
                    libraryPath = "SIMULATION"; // Varsayılan simülasyon kütüphanesi
                }
                List<CertificateInfo> certs = signingService.getCertificates(libraryPath, pin);
                return ResponseEntity.ok(certs);
            }
        } catch (Exception e) {
            // The stack trace goes to stderr, and only the exception message is put in the
            // response body.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ErrorResponse("Sertifikalar alınırken hata oluştu: " + e.getMessage()));
        }
    }

    // 3. Seçilen sertifika ile özetin (hash) imzalanması
    @PostMapping("/sign")
    public ResponseEntity<?> signHash(@RequestBody SignHashRequest request) {
        try {
            String libraryPath = request.getLibraryPath();
            String pin = request.getPin();
            String keyId = request.getKeyId();

            // Portal PIN göndermemişse ve aktif oturum varsa oturumu kullan
            if ((pin == null || pin.trim().isEmpty()) && signingService.hasSession()) {
                libraryPath = null;
                pin = null;
                keyId = null;
            } else if (libraryPath == null || libraryPath.trim().isEmpty()) {
                libraryPath = "SIMULATION";
            }

            // The basic Base64 decoder rejects URL-safe or malformed input with
            // IllegalArgumentException, and a missing toBeSigned raises NullPointerException; both
            // end in the 500 response.
            byte[] toBeSignedBytes = Base64.getDecoder().decode(request.getToBeSigned());
            String signatureValueBase64 = signingService.signHash(libraryPath, pin, keyId, toBeSignedBytes);
            return ResponseEntity.ok(new SignHashResponse(signatureValueBase64));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ErrorResponse("İmzalama işlemi başarısız oldu: " + e.getMessage()));
        }
    }

    // 4. E-imza oturumunu (PIN ve sertifika seçimini) sıfırla/kapat
    @PostMapping("/disconnect")
    public ResponseEntity<?> disconnect() {
        try {
            // Unlike the other endpoints, a failure here is not printed, only returned in the
            // body.
            signingService.clearSession();
            return ResponseEntity.ok(new MessageResponse("E-imza oturumu başarıyla sonlandırıldı."));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ErrorResponse("Oturum kapatılırken hata oluştu: " + e.getMessage()));
        }
    }

    // --- DTO Sınıfları ---

    public static class CertificateRequest {
        private String libraryPath;
        private String pin;

        public String getLibraryPath() { return libraryPath; }
        public void setLibraryPath(String libraryPath) { this.libraryPath = libraryPath; }
        public String getPin() { return pin; }
        public void setPin(String pin) { this.pin = pin; }
    }

    /**
     * Body of POST /sign; toBeSigned must be standard Base64, and keyId is used only when the
     * request's own PIN is used.
     */
    public static class SignHashRequest {
        private String libraryPath;
        private String pin;
        private String keyId;
        private String toBeSigned;

        public String getLibraryPath() { return libraryPath; }
        public void setLibraryPath(String libraryPath) { this.libraryPath = libraryPath; }
        public String getPin() { return pin; }
        public void setPin(String pin) { this.pin = pin; }
        public String getKeyId() { return keyId; }
        public void setKeyId(String keyId) { this.keyId = keyId; }
        public String getToBeSigned() { return toBeSigned; }
        public void setToBeSigned(String toBeSigned) { this.toBeSigned = toBeSigned; }
    }

    /**
     * Serialised as a JSON object whose signatureValue holds the Base64 string returned by
     * signHash.
     */
    public static class SignHashResponse {
        private String signatureValue;

        public SignHashResponse(String signatureValue) {
            this.signatureValue = signatureValue;
        }

        public String getSignatureValue() { return signatureValue; }
        public void setSignatureValue(String signatureValue) { this.signatureValue = signatureValue; }
    }

    /**
     * Serialised as a JSON object with one error field holding a fixed prefix and the exception
     * message.
     */
    public static class ErrorResponse {
        private String error;

        public ErrorResponse(String error) {
            this.error = error;
        }

        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
    }

    /**
     * Success body for /disconnect, a JSON object with one message field.
     */
    public static class MessageResponse {
        private String message;

        public MessageResponse(String message) {
            this.message = message;
        }

        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
    }
}
