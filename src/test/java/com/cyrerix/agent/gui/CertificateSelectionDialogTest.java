/*
 * Drives the certificate selection dialog through Swing the way a user would. The PIN-less listing
 * request stays open until the dialog is finished, so it is sent on a background thread. Meanwhile
 * the test finds the showing dialog, fills it in on the event dispatch thread and then reads the
 * HTTP reply. The static helpers are shared with DssAgentApplicationTest. Connecting with the
 * right PIN returns the chosen certificate and leaves a session for PIN-less signing, cancelling
 * gives 400, and clearSession runs after each test.
 */
package com.cyrerix.agent.gui;

import static org.assertj.core.api.Assertions.assertThat;

import com.cyrerix.agent.service.Pkcs11SigningService;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/** Drives the real dialog, opened by POST /api/agent/certificates with no PIN, as a user would. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CertificateSelectionDialogTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Pkcs11SigningService signingService;

    @AfterEach
    void endSession() {
        signingService.clearSession();
    }

    /**
     * Blocks until the action has run on the event dispatch thread. The result and any exception
     * leave the lambda through one-element arrays, and the exception is rethrown on the calling
     * thread.
     */
    public static <T> T onEdt(Callable<T> action) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = action.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** The first component of the type in the tree under root that matches, or null. */
    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Component root, String text) throws Exception {
        onEdt(() -> {
            // If no button carries exactly this text, find returns null and doClick throws
            // NullPointerException, which onEdt rethrows to the test.
            find(root, AbstractButton.class, b -> text.equals(b.getText())).doClick();
            return null;
        });
    }

    /**
     * The condition is evaluated on the event dispatch thread every 100 ms. It returns at once if
     * already true and fails the test once 30 000 ms have passed.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!onEdt(condition)) {
            assertThat(System.currentTimeMillis()).as("waited 30 s").isLessThan(deadline);
            Thread.sleep(100);
        }
    }

    private CompletableFuture<ResponseEntity<JsonNode>> listWithoutPin() {
        // Runs on the common pool because the request does not complete until the dialog is
        // connected or cancelled.
        return CompletableFuture.supplyAsync(() -> rest.postForEntity("/api/agent/certificates", Map.of(), JsonNode.class));
    }

    private JDialog openedDialog() throws Exception {
        waitUntil(() -> openDialog() != null);
        return onEdt(this::openDialog);
    }

    /**
     * Reads Swing state, so both callers reach it through onEdt. Only a showing dialog counts,
     * which keeps a hidden one from an earlier test from matching.
     */
    private JDialog openDialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof CertificateSelectionDialog && window.isShowing()) {
                return (JDialog) window;
            }
        }
        return null;
    }

    @Test
    void userListsTheSimulationChoosesARowAndConnectsWithThePin() throws Exception {
        CompletableFuture<ResponseEntity<JsonNode>> call = listWithoutPin();
        JDialog dialog = openedDialog();
        onEdt(() -> {
            // Picks the simulation entry by its display text in the first combo box of the dialog.
            find(dialog, JComboBox.class, c -> true).setSelectedItem("Simülasyon Modu (Test)");
            return null;
        });
        click(dialog, "Listele");
        JTable table = find(dialog, JTable.class, t -> true);
        // Listing fills the table later, so the test waits for exactly one row and for the table
        // to be enabled before selecting it.
        waitUntil(() -> table.getRowCount() == 1 && table.isEnabled());
        JPasswordField pinField = find(dialog, JPasswordField.class, f -> true);
        onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            pinField.setText("000000");
            return null;
        });

        click(dialog, "Bağlan");
        // A wrong PIN must show the error label while the dialog stays open, leaving the HTTP call
        // pending.
        waitUntil(() -> find(dialog, JLabel.class, l -> l.getText().contains("PIN kodu hatalıdır")) != null);
        assertThat(dialog.isShowing()).isTrue();

        onEdt(() -> {
            pinField.setText("123456");
            return null;
        });
        click(dialog, "Bağlan");
        // The pending listing call completes only after the correct PIN connects, and it returns
        // the selected certificate.
        ResponseEntity<JsonNode> chosen = call.get(30, TimeUnit.SECONDS);
        assertThat(chosen.getStatusCode().value()).isEqualTo(200);
        assertThat(chosen.getBody().get(0).get("subject").asText()).contains("Simülasyon Test Sertifikası");

        // No PIN is sent, so success shows the dialog left a usable session behind.
        ResponseEntity<JsonNode> signed = rest.postForEntity("/api/agent/sign",
                Map.of("toBeSigned", Base64.getEncoder().encodeToString("imzalanacak veri".getBytes())), JsonNode.class);
        assertThat(signed.getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void cancelGivesBadRequest() throws Exception {
        CompletableFuture<ResponseEntity<JsonNode>> call = listWithoutPin();
        // Cancelling must end the pending call with 400 and an error mentioning the cancellation.
        click(openedDialog(), "İptal");

        ResponseEntity<JsonNode> cancelled = call.get(30, TimeUnit.SECONDS);
        assertThat(cancelled.getStatusCode().value()).isEqualTo(400);
        assertThat(cancelled.getBody().get("error").asText()).contains("iptal edildi");
    }
}
