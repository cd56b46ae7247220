/*
 * A modal Swing dialog that lets the user pick a connection mode, list the certificates that the
 * signing service reads without a PIN, choose one row, and have the service verify that row's PIN
 * before the dialog closes. Listing and PIN checking both run on SwingWorker background threads,
 * and their done() callbacks update the table, the status label and the enabled state of controls
 * on the event thread. The loaded certificate list and the table rows share indexes, so a selected
 * row number is used directly to fetch its CertificateInfo. Callers show the dialog, then read
 * isApproved and the selected getters, which are filled only after the service reports a
 * successful verification.
 */
package com.cyrerix.agent.gui;

import com.cyrerix.agent.service.Pkcs11SigningService;
import com.cyrerix.agent.service.Pkcs11SigningService.CertificateInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Being modal, setVisible(true) blocks the caller until one of the dispose paths (cancel or
 * successful verification) closes the window.
 */
public class CertificateSelectionDialog extends JDialog {

    private final Pkcs11SigningService signingService;

    private JComboBox<String> cmbConnType;
    private JPasswordField txtPin;
    private JLabel lblPin;
    private JButton btnLoadCerts;
    private JTable tblCerts;
    private DefaultTableModel tableModel;
    private JButton btnSelect;
    private JButton btnCancel;
    private JLabel lblStatus;

    /**
     * These stay false or null unless verification succeeds; the cancel button also resets
     * approved to false.
     */
    private boolean approved = false;
    private String selectedPin = null;
    private String selectedLibraryPath = null;
    private CertificateInfo selectedCertificate = null;

    /**
     * Null until the first successful load; rows are added to the table in this list's order, so
     * table row i is element i here.
     */
    private List<CertificateInfo> loadedCertificates = null;

    public CertificateSelectionDialog(Frame parent, Pkcs11SigningService signingService) {
        super(parent, "E-İmza Sertifika Seçimi", true);
        this.signingService = signingService;

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setResizable(false);

        // Keeps the dialog above other windows and asks for focus so the modal prompt is not
        // hidden behind the parent.
        setAlwaysOnTop(true);
        toFront();
        requestFocus();

        initUI();

        // Focus requests made before the window is visible can be ignored, so after it is shown
        // the raise and focus are repeated, deferred with invokeLater so they run once the show
        // has finished.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent e) {
                SwingUtilities.invokeLater(() -> {
                    toFront();
                    requestFocus();
                    if (btnLoadCerts != null) {
                        btnLoadCerts.requestFocusInWindow();
                    }
                });
            }
        });
    }

    private void initUI() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(15, 15, 15, 15));
        mainPanel.setBackground(new Color(245, 247, 250));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBackground(new Color(245, 247, 250));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        gbc.gridx = 0;
        gbc.gridy = 0;
        JLabel lblType = new JLabel("Bağlantı Türü:");
        lblType.setFont(new Font("Segoe UI", Font.BOLD, 12));
        topPanel.add(lblType, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        // Index 1 is the simulation entry; loadCertificatesFromCard maps the selected index to the
        // path passed to the service.
        cmbConnType = new JComboBox<>(new String[]{"Fiziki Akıllı Kart", "Simülasyon Modu (Test)"});
        cmbConnType.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        topPanel.add(cmbConnType, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        lblPin = new JLabel("Kart PIN Kodu:");
        lblPin.setFont(new Font("Segoe UI", Font.BOLD, 12));
        // The PIN label and field stay disabled until a table row is selected, because a PIN is
        // only meaningful for a chosen certificate.
        lblPin.setEnabled(false);
        topPanel.add(lblPin, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        txtPin = new JPasswordField(15);
        txtPin.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        txtPin.setEnabled(false); 
        topPanel.add(txtPin, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        // The list button spans both columns of the grid on its own row.
        gbc.gridwidth = 2;
        btnLoadCerts = new JButton("Listele");
        btnLoadCerts.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btnLoadCerts.setBackground(new Color(0, 150, 136));
        btnLoadCerts.setForeground(Color.WHITE);
        btnLoadCerts.setOpaque(true);
        btnLoadCerts.setBorderPainted(false);
        btnLoadCerts.setPreferredSize(new Dimension(200, 32));
        btnLoadCerts.addActionListener(e -> loadCertificatesFromCard());
        topPanel.add(btnLoadCerts, gbc);

        String[] columns = {"Sertifika Sahibi (CN)", "Yayınlayan (Issuer)", "Seri Numarası"};
        // Cells are read-only so a double click selects a row instead of starting an edit, which
        // the double-click handler below relies on.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tblCerts = new JTable(tableModel);
        tblCerts.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        tblCerts.setRowHeight(22);
        tblCerts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Any selection change enables the connect button and the PIN field only when a row is
        // selected, hides the list button while a row is chosen, and revalidates the parent so the
        // layout closes or reopens the gap it leaves.
        tblCerts.getSelectionModel().addListSelectionListener(e -> {
            boolean selected = tblCerts.getSelectedRow() != -1;
            btnSelect.setEnabled(selected);
            txtPin.setEnabled(selected); 
            lblPin.setEnabled(selected);
            
            btnLoadCerts.setVisible(!selected);
            if (btnLoadCerts.getParent() != null) {
                btnLoadCerts.getParent().revalidate();
                btnLoadCerts.getParent().repaint();
            }
            
            if (selected && loadedCertificates != null) {
                // The selected row doubles as the list index; for a subject such as "CN=Test
                // User,O=Org" the label reads "PIN Kodu (Test User):".
                CertificateInfo cert = loadedCertificates.get(tblCerts.getSelectedRow());
                lblPin.setText("PIN Kodu (" + parseCN(cert.getSubject()) + "):");
                SwingUtilities.invokeLater(() -> txtPin.requestFocusInWindow());
            } else {
                lblPin.setText("Kart PIN Kodu:");
            }
        });
        
        // A double click is a shortcut for the connect button, but only when a PIN has already
        // been typed; otherwise the user gets an error message and focus moves to the PIN field.
        tblCerts.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2 && tblCerts.getSelectedRow() != -1) {
                    String pin = new String(txtPin.getPassword()).trim();
                    if (!pin.isEmpty()) {
                        approveSelection();
                    } else {
                        setStatusMessage("Lütfen çift tıklamadan önce kart PIN kodunu girin.");
                        lblStatus.setForeground(new Color(211, 47, 47));
                        txtPin.requestFocusInWindow();
                    }
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(tblCerts);
        scrollPane.setBorder(BorderFactory.createTitledBorder("Karttaki Sertifikalar"));

        JPanel bottomPanel = new JPanel(new BorderLayout(10, 10));
        bottomPanel.setBackground(new Color(245, 247, 250));

        lblStatus = new JLabel(" ");
        lblStatus.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        lblStatus.setForeground(new Color(211, 47, 47));
        bottomPanel.add(lblStatus, BorderLayout.NORTH);

        JPanel actionButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        actionButtonsPanel.setBackground(new Color(245, 247, 250));
        btnCancel = new JButton("İptal");
        btnCancel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        btnCancel.setPreferredSize(new Dimension(100, 32));
        // Cancel closes without touching the selected fields, so the getters keep returning null.
        btnCancel.addActionListener(e -> {
            approved = false;
            dispose();
        });

        btnSelect = new JButton("Bağlan");
        btnSelect.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btnSelect.setBackground(new Color(33, 150, 243));
        btnSelect.setForeground(Color.WHITE);
        btnSelect.setOpaque(true);
        btnSelect.setBorderPainted(false);
        btnSelect.setPreferredSize(new Dimension(150, 32));
        // Starts disabled; the selection listener and setLoadingState enable it only while a row
        // is selected.
        btnSelect.setEnabled(false);
        btnSelect.addActionListener(e -> approveSelection());

        actionButtonsPanel.add(btnCancel);
        actionButtonsPanel.add(btnSelect);
        bottomPanel.add(actionButtonsPanel, BorderLayout.CENTER);

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);

    }

    private void loadCertificatesFromCard() {
        // Selecting index 1 sends the marker "SIMULATION"; any other choice passes an empty path,
        // whose meaning is left to the service.
        String libraryPath = cmbConnType.getSelectedIndex() == 1 ? "SIMULATION" : "";

        setLoadingState(true);
        setStatusMessage("Kart taranıyor ve sertifikalar okunuyor, lütfen bekleyin...");

        SwingWorker<List<CertificateInfo>, Void> worker = new SwingWorker<List<CertificateInfo>, Void>() {
            @Override
            protected List<CertificateInfo> doInBackground() throws Exception {
                return signingService.getCertificatesWithoutPin(libraryPath);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below unwraps to show the service's own
                    // message.
                    loadedCertificates = get();
                    // Clearing before refilling stops a second load from appending duplicates of
                    // the earlier rows.
                    tableModel.setRowCount(0);
                    for (CertificateInfo cert : loadedCertificates) {
                        tableModel.addRow(new Object[]{
                                parseCN(cert.getSubject()),
                                parseCN(cert.getIssuer()),
                                cert.getSerialNumber()
                        });
                    }
                    setStatusMessage("Sertifikalar okundu. Lütfen listeden imza atacağınız sertifikayı seçin.");
                    lblStatus.setForeground(new Color(76, 175, 80));
                } catch (Exception e) {
                    tableModel.setRowCount(0);
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    setStatusMessage("Kart okuma hatası: " + cause.getMessage());
                    lblStatus.setForeground(new Color(211, 47, 47));
                } finally {
                    setLoadingState(false);
                    txtPin.setText("");
                    txtPin.setEnabled(false);
                    lblPin.setEnabled(false);
                    lblPin.setText("Kart PIN Kodu:");
                    btnSelect.setEnabled(false);
                    
                    btnLoadCerts.setVisible(true);
                    if (btnLoadCerts.getParent() != null) {
                        btnLoadCerts.getParent().revalidate();
                        btnLoadCerts.getParent().repaint();
                    }
                }
            }
        };
        worker.execute();
    }

    private void approveSelection() {
        int selectedRow = tblCerts.getSelectedRow();
        // Guards the connect button and double click alike against having no row selected or no
        // certificates loaded yet.
        if (selectedRow == -1 || loadedCertificates == null) {
            setStatusMessage("Lütfen listeden bir sertifika seçin.");
            return;
        }

        CertificateInfo selectedCert = loadedCertificates.get(selectedRow);
        // Surrounding spaces are trimmed, so a PIN of only spaces counts as empty and is rejected
        // below.
        String pin = new String(txtPin.getPassword()).trim();

        if (pin.isEmpty()) {
            setStatusMessage("Lütfen seçilen sertifika için kart PIN kodunu girin.");
            lblStatus.setForeground(new Color(211, 47, 47));
            return;
        }

        // Locks the controls, including cancel and the table, so the selection and PIN cannot
        // change while the worker verifies them.
        setLoadingState(true);
        setStatusMessage("Şifre doğrulanıyor, lütfen bekleyin...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The driver path and slot come from the chosen certificate, so the PIN is checked
                // against the token that holds that certificate.
                return signingService.verifyPinAndSetSession(
                        selectedCert.getDriverPath(),
                        selectedCert.getSlotIndex(),
                        pin,
                        selectedCert
                );
            }

            @Override
            protected void done() {
                try {
                    // A false result means the service rejected the PIN and the dialog stays open
                    // for another try; an exception shows its message and also leaves the dialog
                    // open.
                    boolean success = get();
                    if (success) {
                        selectedCertificate = selectedCert;
                        selectedPin = pin;
                        selectedLibraryPath = selectedCert.getDriverPath();
                        approved = true;
                        // Results are stored before dispose so the caller, released from
                        // setVisible, reads the filled getters.
                        dispose();
                    } else {
                        setStatusMessage("Girdiğiniz kart PIN kodu hatalıdır! Lütfen tekrar deneyin.");
                        lblStatus.setForeground(new Color(211, 47, 47));
                    }
                } catch (Exception e) {
                    setStatusMessage("PIN doğrulanırken hata oluştu: " + e.getMessage());
                    lblStatus.setForeground(new Color(211, 47, 47));
                } finally {
                    // Re-enables controls after every outcome; the PIN field and connect button
                    // come back only if a row is still selected.
                    setLoadingState(false);
                }
            }
        };
        worker.execute();
    }

    private void setStatusMessage(String message) {
        lblStatus.setText(message);
    }

    /**
     * A single place that toggles every interactive control, so each worker start and end leaves a
     * consistent state; the PIN field and connect button also depend on there being a selected
     * row.
     */
    private void setLoadingState(boolean loading) {
        cmbConnType.setEnabled(!loading);
        txtPin.setEnabled(!loading && tblCerts.getSelectedRow() != -1);
        btnLoadCerts.setEnabled(!loading);
        tblCerts.setEnabled(!loading);
        btnCancel.setEnabled(!loading);
        btnSelect.setEnabled(!loading && tblCerts.getSelectedRow() != -1);
        if (loading) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Returns the text after the first "CN=" up to the next comma, e.g. "CN=Test User,O=Org" gives
     * "Test User"; a null input gives an empty string and a name without CN is returned unchanged.
     */
    private String parseCN(String dn) {
        if (dn == null) return "";
        Pattern p = Pattern.compile("CN=([^,]+)");
        Matcher m = p.matcher(dn);
        if (m.find()) {
            return m.group(1);
        }
        return dn;
    }

    /**
     * True only after a successful PIN verification; false after cancel or when the window is
     * closed any other way.
     */
    public boolean isApproved() {
        return approved;
    }

    /**
     * Holds the trimmed PIN that the service accepted, or null if the dialog was not approved.
     */
    public String getSelectedPin() {
        return selectedPin;
    }

    /**
     * The driver path of the approved certificate, taken from the certificate and not from the
     * connection-type choice.
     */
    public String getSelectedLibraryPath() {
        return selectedLibraryPath;
    }

    public CertificateInfo getSelectedCertificate() {
        return selectedCertificate;
    }
}
