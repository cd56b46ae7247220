/*
 * Starts the Spring Boot web service on port 8081, then builds a Swing status window and a system
 * tray icon that let the desktop user see that the agent is running, hide the window, open the log
 * file or shut everything down. main sets two system properties before SpringApplication.run and
 * creates the window before the tray. The static statusFrame links the two: the tray's menu item
 * and icon action show it again, and both of its hide paths call showTrayNotification, which
 * reuses the first icon found in the tray. Both exit paths close the Spring context before calling
 * System.exit. The class also supplies the CORS configuration, with allowed origins taken from the
 * agent.allowed-origins property.
 */
package com.cyrerix.agent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication
public class DssAgentApplication {

    /**
     * The one status window, shared by the tray listeners and used as parent for the confirmation
     * and log dialogs; it is null until setupStatusWindow runs, which main calls before
     * setupSystemTray.
     */
    private static JFrame statusFrame = null;

    public static void main(String[] args) {
        // 1. Yerel agent servisinin çalıştığı portu belirle
        System.setProperty("server.port", "8081");
        
        // Sistem tepsisi ve pencere kullanımı için headless mode'u devre dışı bırak
        System.setProperty("java.awt.headless", "false");
        
        // 2. Spring Boot uygulamasını başlat
        ConfigurableApplicationContext context = SpringApplication.run(DssAgentApplication.class, args);

        // 3. E-İmza Ajanı ana durum penceresini ve sistem tepsisini oluştur
        setupStatusWindow(context);
        setupSystemTray(context);
    }

    /**
     * Sistem tepsisine sağ tık menüsü olan ve çift tıklayınca durum penceresini açan bir simge ekler.
     */
    private static void setupSystemTray(ConfigurableApplicationContext context) {
        // Without a tray the agent keeps running with only the status window; once that window is
        // hidden, nothing on screen brings it back.
        if (!SystemTray.isSupported()) {
            System.out.println("Sistem tepsisi (SystemTray) bu işletim sisteminde desteklenmiyor.");
            return;
        }

        try {
            SystemTray tray = SystemTray.getSystemTray();

            // Ajan simgesini çiz
            Image iconImage = createTrayIconImage();

            // Sağ tık açılır menüsü (Context Menu / Popup)
            PopupMenu popup = new PopupMenu();

            // Disabled items act as read-only labels at the top of the menu.
            MenuItem titleItem = new MenuItem("Örnek E-İmza Ajanı");
            titleItem.setEnabled(false);
            popup.add(titleItem);

            MenuItem statusItem = new MenuItem("Durum: Çalışıyor");
            statusItem.setEnabled(false);
            popup.add(statusItem);

            MenuItem portItem = new MenuItem("Port: 8081");
            portItem.setEnabled(false);
            popup.add(portItem);

            popup.addSeparator();

            MenuItem showItem = new MenuItem("Durum Penceresini Göster");
            showItem.addActionListener(e -> {
                if (statusFrame != null) {
                    statusFrame.setVisible(true);
                    statusFrame.toFront();
                }
            });
            popup.add(showItem);

            popup.addSeparator();

            MenuItem exitItem = new MenuItem("Ajanı Kapat");
            exitItem.addActionListener(e -> {
                int confirm = JOptionPane.showConfirmDialog(statusFrame,
                        "E-İmza Ajanını kapatmak istediğinize emin misiniz?",
                        "Örnek E-İmza Ajanı", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    // The Spring context is closed first so the web server and beans shut down in
                    // an orderly way before the JVM exits.
                    context.close();
                    System.exit(0);
                }
            });
            popup.add(exitItem);

            // TrayIcon oluştur ve işlevleri bağla
            TrayIcon trayIcon = new TrayIcon(iconImage, "Örnek E-İmza Ajanı", popup);
            // The 16x16 image from createTrayIconImage is scaled to whatever icon size the
            // platform's tray uses.
            trayIcon.setImageAutoSize(true);

            // Çift tıklandığında çalışacak eylem (ActionListener)
            trayIcon.addActionListener(e -> {
                if (statusFrame != null) {
                    statusFrame.setVisible(true);
                    statusFrame.toFront();
                }
            });

            // add can throw if the tray rejects the icon; the catch below only logs this, the
            // agent keeps running, and showTrayNotification then finds no icon and shows nothing.
            tray.add(trayIcon);
            System.out.println("E-İmza Ajanı sistem tepsisine (SystemTray) eklendi.");
        } catch (Exception e) {
            System.err.println("Sistem tepsisi simgesi oluşturulurken hata: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Yeşil daire üzerinde beyaz kilit simgesi çizer.
     */
    private static Image createTrayIconImage() {
        // ARGB keeps the pixels outside the circle transparent, so the tray background shows
        // through the corners.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Yeşil arka plan
        g2d.setColor(new Color(0, 150, 136));
        g2d.fillOval(0, 0, 16, 16);
        
        // Beyaz kilit simgesi
        g2d.setColor(Color.WHITE);
        // The lock body covers x 4 to 12 and y 7 to 13, inside the 16-pixel circle.
        g2d.fillRect(4, 7, 8, 6);
        g2d.setStroke(new java.awt.BasicStroke(1.5f));
        // The upper half of a 6x6 oval starting at (5,3) draws the shackle, with its ends at y 6,
        // just above the body's top edge at y 7.
        g2d.drawArc(5, 3, 6, 6, 0, 180);
        
        // Releases the graphics context; the image itself stays usable.
        g2d.dispose();
        return image;
    }

    private static void setupStatusWindow(ConfigurableApplicationContext context) {
        try {
            // If the platform look and feel can't be loaded, Swing keeps its default one and the
            // window is still built.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}

        statusFrame = new JFrame("Örnek E-İmza Ajanı");
        statusFrame.setSize(550, 230);
        // Closing the window only hides it, so the agent keeps running; the windowClosing listener
        // below adds the tray message.
        statusFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE); // Kapatınca arka plana al
        // A null reference centres the window on the screen.
        statusFrame.setLocationRelativeTo(null);
        statusFrame.setResizable(false);
        
        // Pencere ikonu olarak aynı simgeyi verelim
        Image iconImage = createTrayIconImage();
        statusFrame.setIconImage(iconImage);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(15, 15, 15, 15));
        panel.setBackground(new Color(245, 247, 250));

        // Bilgi paneli
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBackground(new Color(245, 247, 250));

        JLabel lblTitle = new JLabel("Örnek E-İmza Ajanı");
        // If Segoe UI is not installed, Java substitutes a default font, so layout sizes may
        // differ on other systems.
        lblTitle.setFont(new Font("Segoe UI", Font.BOLD, 18));
        lblTitle.setForeground(new Color(33, 33, 33));
        lblTitle.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel lblStatus = new JLabel("● Durum: Çalışıyor");
        lblStatus.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        lblStatus.setForeground(new Color(76, 175, 80)); // Yeşil
        lblStatus.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel lblPort = new JLabel("Bağlantı Noktası (Port): 8081");
        lblPort.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblPort.setForeground(new Color(117, 117, 117));
        lblPort.setAlignmentX(Component.CENTER_ALIGNMENT);

        infoPanel.add(lblTitle);
        infoPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        infoPanel.add(lblStatus);
        infoPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        infoPanel.add(lblPort);

        // Butonlar Paneli
        JPanel buttonPanel = new JPanel();
        // Three 140-pixel buttons with 15-pixel gaps need 480 pixels, which fits inside the
        // 550-pixel frame less the 15-pixel borders on each side.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 10));
        buttonPanel.setBackground(new Color(245, 247, 250));

        // 1. Buton: Gizle
        JButton btnHide = new JButton("Arka Plana Al (Gizle)");
        btnHide.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        btnHide.setPreferredSize(new Dimension(140, 32));
        btnHide.addActionListener(e -> {
            // Hides the window like the close button does and shows the same tray message.
            statusFrame.setVisible(false);
            showTrayNotification();
        });

        // 2. Buton: Logları Göster
        JButton btnOpenLogs = new JButton("Logları Göster");
        btnOpenLogs.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        btnOpenLogs.setPreferredSize(new Dimension(140, 32));
        btnOpenLogs.addActionListener(e -> {
            try {
                // This relative path is resolved against the working directory the agent was
                // started from, not the location of the jar.
                File logFile = new File("logs/dss-agent.log");
                if (logFile.exists()) {
                    // Desktop.open hands the file to the system's default program; if opening is
                    // unsupported or fails, the catch below shows an error dialog.
                    Desktop.getDesktop().open(logFile);
                } else {
                    JOptionPane.showMessageDialog(statusFrame,
                            "Log dosyası henüz oluşturulmamış veya bulunamadı (logs/dss-agent.log).",
                            "Örnek E-İmza Ajanı", JOptionPane.WARNING_MESSAGE);
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(statusFrame, "Log dosyası açılırken bir hata oluştu: " + ex.getMessage(), "Hata", JOptionPane.ERROR_MESSAGE);
            }
        });

        // 3. Buton: Durdur/Çıkış
        JButton btnStop = new JButton("Ajanı Durdur (Kapat)");
        btnStop.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btnStop.setPreferredSize(new Dimension(140, 32));
        btnStop.setForeground(Color.WHITE);
        btnStop.setBackground(new Color(211, 47, 47)); // Kırmızı
        // Opaque with no painted border makes the red background visible under look and feels that
        // would otherwise paint their own button face.
        btnStop.setOpaque(true);
        btnStop.setBorderPainted(false);
        btnStop.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(statusFrame,
                    "E-İmza Ajanını kapatmak istediğinize emin misiniz?",
                    "Örnek E-İmza Ajanı", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                context.close();
                System.exit(0);
            }
        });

        buttonPanel.add(btnHide);
        buttonPanel.add(btnOpenLogs);
        buttonPanel.add(btnStop);

        panel.add(infoPanel, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        statusFrame.add(panel);

        // Kapatma tuşunun davranışı
        statusFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Called before HIDE_ON_CLOSE hides the window, so every close shows the tray
                // message.
                showTrayNotification();
            }
        });

        // The window is shown at startup; the user can hide it afterwards.
        statusFrame.setVisible(true);
    }

    /**
     * Does nothing when the tray is unsupported or no icon was added, so it is harmless if
     * setupSystemTray failed.
     */
    private static void showTrayNotification() {
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            if (tray.getTrayIcons().length > 0) {
                TrayIcon icon = tray.getTrayIcons()[0];
                icon.displayMessage("Örnek E-İmza Ajanı", "Ajan arka planda çalışmaya devam ediyor. Sistem tepsisinden yönetebilirsiniz.", TrayIcon.MessageType.INFO);
            }
        }
    }

    @Bean
    public WebMvcConfigurer corsConfigurer(@Value("${agent.allowed-origins}") String[] allowedOrigins) {
        return new WebMvcConfigurer() {
            @Override
            public void addCorsMappings(CorsRegistry registry) {
                // The mapping covers every path, allows only GET, POST and OPTIONS from the listed
                // origins, and accepts any request header.
                registry.addMapping("/**")
                        .allowedOrigins(allowedOrigins)
                        .allowedMethods("GET", "POST", "OPTIONS")
                        .allowedHeaders("*");
            }
        };
    }
}
