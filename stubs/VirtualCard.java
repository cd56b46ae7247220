// Stand-in for the smart card in the reader: a card that "sits" in the virtual reader of Debian's
// vsmartcard-vpcd (a pcscd driver), so that javax.smartcardio sees a reader with a card present.
// It connects to vpcd on localhost port 35963 (or the port given as the first argument) and
// answers vpcd's messages: each has a 2-byte big-endian length before it; a 1-byte message is a
// control (0 power off, 1 power on, 2 reset, 4 asks for the ATR), a longer one is an APDU. It holds
// no files, so every APDU gets the status word 6D00 (instruction not supported); the card's keys
// live in the PKCS#11 driver's token (stubs/softhsm-token.sh).
// Run: java stubs/VirtualCard.java
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class VirtualCard {

    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final byte[] INS_NOT_SUPPORTED = {0x6D, 0x00};

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 35963;
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                System.out.println("Connected to vpcd on port " + port);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    // Power off, power on and reset need no answer; vpcd polls the ATR to see the card.
                    byte[] answer = message.length > 1 ? INS_NOT_SUPPORTED : message[0] == 4 ? ATR : null;
                    if (answer != null) {
                        out.writeShort(answer.length);
                        out.write(answer);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // vpcd is not listening yet, or pcscd went away: try again.
                Thread.sleep(1000);
            }
        }
    }
}
