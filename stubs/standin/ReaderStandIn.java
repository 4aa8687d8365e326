/*
 * Stand-in for the card reader device, which is not here. It answers each request frame as the
 * device would, with one card on it. Serial: a pseudo-terminal pair made by socat, whose one end
 * it serves on its own thread. USB: ShadowReaderConnection hands it the control transfers.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public final class ReaderStandIn {

    public static final String UID = "A1B2C3D4";
    public static final String ATS = "0578807002";
    static final String ATR = "3B6700005A0001020304";
    static final String VERSION = "T10 reader stand-in";
    /** setCpu's addresses: contact cards 00, 01, SIM 02 to 05, ESAM 07. */
    static final List<String> SLOTS = Arrays.asList("00", "01", "02", "03", "04", "05", "07");

    /** The last request's command and data, as "0301 010000". */
    public static volatile String lastRequest;

    private static int lines;
    private Process socat;
    private Thread server;

    /** When set, the ATS reset answers with only the first byte of its header. */
    public static volatile boolean shortAts;
    /** When set, each serial reply is written in two parts. */
    public volatile boolean splitReplies;
    /** When set, serial replies go out with a wrong checksum. */
    public volatile boolean corruptReplies;

    /** The reply frame to one request frame. */
    public static byte[] answer(byte[] request) {
        int length = (int) read(request, 1, 4);
        String command = hex(request, 5, 2);
        String data = hex(request, 8, length - 3);
        lastRequest = command + " " + data;
        String status = "0000";
        String reply = "";
        if (command.equals("0F10")) {
            reply = hex(VERSION.getBytes(), 0, VERSION.length());
        } else if (command.equals("0300")) {
            status = SLOTS.contains(data) ? "0000" : "0001";
        } else if (command.equals("0401")) {
            reply = UID;
        } else if (command.equals("0443")) {
            reply = shortAts ? "08" : "08" + String.format("%02X", UID.length() / 2) + UID + ATS;
        } else if (command.equals("0301")) {
            reply = ATR;
        } else if (command.equals("0304") || command.equals("0411")) {
            reply = apdu(data.substring(4));
        } else if (!command.equals("0400") && !command.equals("040D")) {
            status = "FFFF";
        }
        return frame(status + hex(request, 7, 1) + reply);
    }

    /** GET CHALLENGE (INS 84) answers Le random bytes; every other APDU only 9000. */
    private static String apdu(String apdu) {
        String answer = "";
        if (apdu.length() == 10 && apdu.substring(2, 4).equals("84")) {
            int le = Integer.parseInt(apdu.substring(8), 16);
            byte[] challenge = new byte[le == 0 ? 256 : le];
            new SecureRandom().nextBytes(challenge);
            answer = hex(challenge, 0, challenge.length);
        }
        return answer + "9000";
    }

    private static byte[] frame(String payload) {
        byte[] frame = new byte[payload.length() / 2 + 7];
        frame[0] = 0x02;
        for (int i = 0; i < 4; i++) {
            frame[1 + i] = (byte) ((frame.length - 7) >> (24 - 8 * i));
        }
        for (int i = 0; i < frame.length - 7; i++) {
            frame[5 + i] = (byte) Integer.parseInt(payload.substring(2 * i, 2 * i + 2), 16);
        }
        for (int i = 0; i < frame.length - 2; i++) {
            frame[frame.length - 2] ^= frame[i];
        }
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    private static long read(byte[] bytes, int offset, int count) {
        return Long.parseLong(hex(bytes, offset, count), 16);
    }

    private static String hex(byte[] bytes, int offset, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }

    /** Starts socat and serves one end of the line; returns the path of the other end. */
    public String start() throws IOException, InterruptedException {
        String line = "target/reader-line-" + ProcessHandle.current().pid() + "-" + ++lines;
        File app = new File(line + "a");
        File device = new File(line + "b");
        app.getParentFile().mkdirs();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(app.exists() && device.exists()); i++) {
            Thread.sleep(20);
        }
        RandomAccessFile end = new RandomAccessFile(device, "rw");
        server = new Thread(() -> serve(end));
        server.setDaemon(true);
        server.start();
        return app.getPath();
    }

    private void serve(RandomAccessFile end) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        try (RandomAccessFile line = end) {
            for (int n; (n = line.read(chunk)) > 0; ) {
                pending.write(chunk, 0, n);
                byte[] bytes = pending.toByteArray();
                if (bytes.length < 5 || bytes.length < read(bytes, 1, 4) + 7) {
                    continue;
                }
                pending.reset();
                byte[] reply = answer(bytes);
                if (corruptReplies) {
                    reply[reply.length - 2] ^= 0x01;
                }
                int half = splitReplies ? reply.length / 2 : reply.length;
                line.write(reply, 0, half);
                if (half < reply.length) {
                    Thread.sleep(50);
                    line.write(reply, half, reply.length - half);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The line closed: the stand-in stops serving.
        }
    }

    /** Stops socat, which closes both ends of the line. */
    public void stop() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
        server.join(2000);
    }
}
