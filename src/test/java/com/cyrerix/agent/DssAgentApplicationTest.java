/*
 * Starts the whole agent through its main method and checks it from outside. The health endpoint
 * on fixed port 8081 must answer with the active text, and the status frame must show. After its
 * hide button is clicked the frame is no longer visible, yet the endpoint still answers 200.
 */
package com.cyrerix.agent;

import static com.cyrerix.agent.gui.CertificateSelectionDialogTest.click;
import static com.cyrerix.agent.gui.CertificateSelectionDialogTest.onEdt;
import static com.cyrerix.agent.gui.CertificateSelectionDialogTest.waitUntil;
import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Frame;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

/** Starts the agent as its users do; "Ajanı Durdur" is left out, it ends the JVM. */
class DssAgentApplicationTest {

    /**
     * Matches on the exact title among every frame in the JVM and gives null while none is open,
     * which is what the waitUntil poll below relies on.
     */
    private static Frame statusWindow() {
        return Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Örnek E-İmza Ajanı")).findFirst().orElse(null);
    }

    @Test
    void mainServesOnPort8081WithItsWindowAndHidesToTheBackground() throws Exception {
        DssAgentApplication.main(new String[0]);
        RestTemplate http = new RestTemplate();
        assertThat(http.getForObject("http://localhost:8081/api/agent", String.class)).contains("Aktif");

        waitUntil(() -> statusWindow() != null && statusWindow().isShowing());
        // The frame is fetched again on the event dispatch thread so that Swing state is read
        // there; the waitUntil lambda's own result is discarded.
        Frame window = onEdt(DssAgentApplicationTest::statusWindow);
        click(window, "Arka Plana Al (Gizle)");

        assertThat(onEdt(window::isVisible)).isFalse();
        assertThat(http.getForEntity("http://localhost:8081/api/agent", String.class).getStatusCode().value()).isEqualTo(200);
    }
}
