/*
 * Exercises the agent's REST endpoints in a full Spring Boot context on a random port, with a
 * single allowed origin configured. Requests go through TestRestTemplate, while the injected
 * signing service is called directly to open or clear a session, so endpoint behaviour with and
 * without a kept session can be compared. Returned signatures are checked with the JDK against the
 * certificate the listing returned. The session lives in the shared service beyond one request, so
 * the two tests that open one directly end it, by disconnect or by clearSession.
 */
package com.cyrerix.agent.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.cyrerix.agent.service.Pkcs11SigningService;
import com.cyrerix.agent.service.Pkcs11SigningService.CertificateInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "agent.allowed-origins=https://portal.example.org")
class AgentControllerTest {

    /**
     * Signed and then verified as these exact UTF-8 bytes; Pkcs11CardTest imports the same array,
     * so both classes sign identical input.
     */
    static final byte[] DATA = "imzalanacak veri".getBytes(StandardCharsets.UTF_8);

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Pkcs11SigningService signingService;

    /** True when signatureBase64 is a SHA256withRSA signature of data by the listed certificate's key. */
    static boolean verifies(JsonNode certificate, byte[] data, String signatureBase64) throws Exception {
        byte[] der = Base64.getDecoder().decode(certificate.get("certificateBase64").asText());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        signature.update(data);
        return signature.verify(Base64.getDecoder().decode(signatureBase64));
    }

    /**
     * Map.of rejects null values, so a null PIN drops the key entirely rather than sending it
     * empty; such a request can only succeed through a kept session.
     */
    static Map<String, String> signRequest(String pin) {
        return pin == null ? Map.of("toBeSigned", Base64.getEncoder().encodeToString(DATA))
                : Map.of("toBeSigned", Base64.getEncoder().encodeToString(DATA), "pin", pin);
    }

    @Test
    void healthCheckAnswers() {
        ResponseEntity<String> response = rest.getForEntity("/api/agent", String.class);
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        assertThat(response.getBody()).contains("Örnek E-İmza Ajanı Aktif");
    }

    @Test
    void getCertificatesGivesOnlyTheInfoText() {
        ResponseEntity<String> response = rest.getForEntity("/api/agent/certificates", String.class);
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        assertThat(response.getBody()).startsWith("Sertifika listeleme servisi aktiftir");
    }

    @Test
    void pinWithoutLibraryPathListsTheSimulatedCardAndAWrongPinFails() {
        // No libraryPath is sent, and exactly one certificate, the simulated one, is expected
        // back.
        ResponseEntity<JsonNode> listed = rest.postForEntity("/api/agent/certificates", Map.of("pin", "123456"), JsonNode.class);
        assertThat(listed.getStatusCode().value()).isEqualTo(200);
        assertThat(listed.getBody()).hasSize(1);
        assertThat(listed.getBody().get(0).get("subject").asText()).contains("CN=Örnek Kurum Simülasyon Test Sertifikası");

        // A wrong PIN is answered with 500 and a JSON body whose error text starts with the
        // listing failure message.
        ResponseEntity<JsonNode> wrong = rest.postForEntity("/api/agent/certificates", Map.of("pin", "000000"), JsonNode.class);
        assertThat(wrong.getStatusCode().value()).isEqualTo(500);
        assertThat(wrong.getBody().get("error").asText()).startsWith("Sertifikalar alınırken hata oluştu");
    }

    @Test
    void signWithPinGivesASignatureThatVerifiesWithTheListedCertificate() throws Exception {
        JsonNode certificate = rest.postForObject("/api/agent/certificates", Map.of("pin", "123456"), JsonNode.class).get(0);

        // No keyId is sent, and the signature must still verify with the first listed certificate,
        // so that certificate's key is the one used.
        ResponseEntity<JsonNode> signed = rest.postForEntity("/api/agent/sign", signRequest("123456"), JsonNode.class);

        assertThat(signed.getStatusCode().value()).isEqualTo(200);
        assertThat(verifies(certificate, DATA, signed.getBody().get("signatureValue").asText())).isTrue();

        // The listing held a single certificate, so keyId 1 names no key and the request must fail
        // with 500.
        ResponseEntity<JsonNode> otherKey = rest.postForEntity("/api/agent/sign", Map.of("pin", "123456", "keyId", "1",
                "toBeSigned", Base64.getEncoder().encodeToString(DATA)), JsonNode.class);
        assertThat(otherKey.getStatusCode().value()).isEqualTo(500);
    }

    @Test
    void keptSessionSignsWithoutPinUntilDisconnect() throws Exception {
        // The literal SIMULATION is passed as the library path; slot 0 plus the correct PIN and
        // the chosen certificate open a session in the service.
        CertificateInfo certificate = signingService.getCertificatesWithoutPin("SIMULATION").get(0);
        assertThat(signingService.verifyPinAndSetSession("SIMULATION", 0, "123456", certificate)).isTrue();

        ResponseEntity<JsonNode> signed = rest.postForEntity("/api/agent/sign", signRequest(null), JsonNode.class);
        assertThat(signed.getStatusCode().value()).isEqualTo(200);

        // Disconnect must drop the kept session, so the same PIN-less sign request that just
        // succeeded now fails with the no-active-session error.
        assertThat(rest.postForEntity("/api/agent/disconnect", null, JsonNode.class).getStatusCode().value()).isEqualTo(200);
        ResponseEntity<JsonNode> refused = rest.postForEntity("/api/agent/sign", signRequest(null), JsonNode.class);
        assertThat(refused.getStatusCode().value()).isEqualTo(500);
        assertThat(refused.getBody().get("error").asText()).contains("Aktif bir e-imza oturumu bulunamadı");
    }

    @Test
    void onlyThePortalsOriginMayCall() throws Exception {
        // A CORS preflight needs both Origin and Access-Control-Request-Method; the answer must
        // echo the configured origin and allow POST.
        HttpHeaders headers = new HttpHeaders();
        headers.setOrigin("https://portal.example.org");
        headers.setAccessControlRequestMethod(HttpMethod.POST);

        ResponseEntity<String> preflight = rest.exchange("/api/agent/sign", HttpMethod.OPTIONS, new HttpEntity<>(headers), String.class);

        assertThat(preflight.getStatusCode().value()).isEqualTo(200);
        assertThat(preflight.getHeaders().getAccessControlAllowOrigin()).isEqualTo("https://portal.example.org");
        assertThat(preflight.getHeaders().getAccessControlAllowMethods()).contains(HttpMethod.POST);

        // A session is opened first so that the later 403 can only come from the origin check,
        // since a missing session gives 500 instead.
        CertificateInfo certificate = signingService.getCertificatesWithoutPin("SIMULATION").get(0);
        assertThat(signingService.verifyPinAndSetSession("SIMULATION", 0, "123456", certificate)).isTrue();
        headers.setOrigin("https://other.example.org");
        ResponseEntity<String> other = rest.exchange("/api/agent/sign", HttpMethod.POST, new HttpEntity<>(signRequest(null), headers), String.class);
        // The session is cleared before asserting, so a failing assertion cannot leave it open for
        // other tests.
        signingService.clearSession();
        assertThat(other.getStatusCode().value()).isEqualTo(403);
    }

    @Test
    void theAgentWritesItsLogToLogsDssAgentLog() throws Exception {
        Path logFile = Path.of("logs/dss-agent.log");
        // Only bytes appended after this size are searched, so entries from earlier runs cannot
        // satisfy the check; a missing file counts as size 0.
        long before = Files.exists(logFile) ? Files.size(logFile) : 0;

        rest.postForEntity("/api/agent/disconnect", null, JsonNode.class);

        byte[] log = Files.readAllBytes(logFile);
        assertThat(new String(Arrays.copyOfRange(log, (int) before, log.length), StandardCharsets.UTF_8))
                .contains("Aktif e-imza oturum verileri bellekten temizlendi.");
    }
}
