/*
 * Runs the listing, signing and PIN-check paths against a real PKCS#11 library at a fixed path
 * instead of the simulated card. The listing returns a certificate whose id is sent back as keyId
 * when signing. The resulting signature is verified with AgentControllerTest's helper over the
 * same DATA bytes. The signing service keeps a session across requests, so each test ends with
 * clearSession to keep it from leaking into the next one.
 */
package com.cyrerix.agent.controller;

import static com.cyrerix.agent.controller.AgentControllerTest.DATA;
import static com.cyrerix.agent.controller.AgentControllerTest.verifies;
import static org.assertj.core.api.Assertions.assertThat;

import com.cyrerix.agent.service.Pkcs11SigningService;
import com.cyrerix.agent.service.Pkcs11SigningService.CertificateInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/**
 * The card's jobs with a real PKCS#11 driver: SoftHSM2's token made by stubs/softhsm-token.sh,
 * behind pcscd's virtual reader holding stubs/VirtualCard.java (started by stubs/start-stand-ins.sh).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class Pkcs11CardTest {

    /**
     * Sent as libraryPath in request bodies and passed straight to the service; PIN must be the
     * token's user PIN.
     */
    static final String DRIVER = "/usr/lib/softhsm/libsofthsm2.so";
    static final String PIN = "987654";

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Pkcs11SigningService signingService;

    @AfterEach
    void endSession() {
        signingService.clearSession();
    }

    @Test
    void listsTheTokensCertificateAndSignsWithItsKey() throws Exception {
        ResponseEntity<JsonNode> listed = rest.postForEntity("/api/agent/certificates",
                Map.of("pin", PIN, "libraryPath", DRIVER), JsonNode.class);
        assertThat(listed.getStatusCode().value()).isEqualTo(200);
        JsonNode certificate = listed.getBody().get(0);
        assertThat(certificate.get("subject").asText()).contains("CN=SoftHSM Test Signer");

        // The id string from the listing is passed back unchanged as keyId, tying the signature to
        // the listed certificate.
        ResponseEntity<JsonNode> signed = rest.postForEntity("/api/agent/sign", Map.of("pin", PIN, "libraryPath", DRIVER,
                "keyId", certificate.get("id").asText(), "toBeSigned", Base64.getEncoder().encodeToString(DATA)), JsonNode.class);
        assertThat(signed.getStatusCode().value()).isEqualTo(200);
        assertThat(verifies(certificate, DATA, signed.getBody().get("signatureValue").asText())).isTrue();
    }

    @Test
    void aWrongPinIsReportedAsTheCardsPinError() {
        // One wrong-PIN body serves both endpoints, and each must surface the card's PIN error
        // text inside a 500 response.
        Map<String, String> wrongPin = Map.of("pin", "000000", "libraryPath", DRIVER, "toBeSigned", Base64.getEncoder().encodeToString(DATA));
        ResponseEntity<JsonNode> listed = rest.postForEntity("/api/agent/certificates", wrongPin, JsonNode.class);
        assertThat(listed.getStatusCode().value()).isEqualTo(500);
        assertThat(listed.getBody().get("error").asText()).contains("E-İmza kart şifreniz (PIN) hatalıdır!");

        rest.postForEntity("/api/agent/certificates", Map.of("pin", PIN, "libraryPath", DRIVER), JsonNode.class);
        ResponseEntity<JsonNode> signed = rest.postForEntity("/api/agent/sign", wrongPin, JsonNode.class);
        assertThat(signed.getStatusCode().value()).isEqualTo(500);
        assertThat(signed.getBody().get("error").asText()).contains("E-İmza kart şifreniz (PIN) hatalıdır!");
    }

    @Test
    void verifyPinKeepsASessionOnlyForTheCardsPin() throws Exception {
        // The certificate comes from a PIN listing and is then bound to the session together with
        // slot 0.
        CertificateInfo certificate = signingService.getCertificates(DRIVER, PIN).get(0);

        // A rejected PIN returns false and leaves no session behind; only the correct PIN both
        // returns true and sets one.
        assertThat(signingService.verifyPinAndSetSession(DRIVER, 0, "000000", certificate)).isFalse();
        assertThat(signingService.hasSession()).isFalse();
        assertThat(signingService.verifyPinAndSetSession(DRIVER, 0, PIN, certificate)).isTrue();
        assertThat(signingService.hasSession()).isTrue();
    }
}
