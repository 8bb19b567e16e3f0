/*
 * Collects recent logcat output for error reports. getLogcat dumps three log buffers in a fixed
 * order through appendBuffer. appendBuffer runs one logcat process per buffer and copies its whole
 * output into the shared builder. Any failure becomes a text line in the result instead of an
 * exception.
 */
package com.solvetra.sentry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Utils {
    private Utils() {
    }

    /** The last lines of the main, system and crash log buffers, one headed section each. Never throws. */
    public static String getLogcat(int mainLines, int systemLines, int crashLines) {
        StringBuilder sb = new StringBuilder();
        appendBuffer(sb, "main", mainLines);
        appendBuffer(sb, "system", systemLines);
        appendBuffer(sb, "crash", crashLines);
        return sb.toString();
    }

    private static void appendBuffer(StringBuilder sb, String buffer, int lines) {
        sb.append("--------- ").append(buffer).append('\n');
        // A zero or negative count still leaves the section header, so all three buffers always
        // show up in the result.
        if (lines <= 0) {
            return;
        }
        Process process = null;
        try {
            process = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-b", buffer, "-t", String.valueOf(lines))
                    .redirectErrorStream(true)
                    .start();
            // The child process reads no input, so its stdin is closed at once.
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            process.waitFor();
            sb.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // Keeps the next section's header on its own line when the logcat output does not end
            // in a newline.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                sb.append('\n');
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            sb.append("logcat interrupted\n");
        } catch (Exception e) {
            sb.append("logcat unavailable: ").append(e.getMessage()).append('\n');
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
