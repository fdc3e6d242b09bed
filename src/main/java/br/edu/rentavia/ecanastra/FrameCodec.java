/*
 * Frames each message as a 4-byte big-endian length followed by that many UTF-8 bytes, so a reader
 * on a stream always knows where one message ends. Both directions accept 1 to MAX_BYTES bytes and
 * throw IOException otherwise.
 */
package br.edu.rentavia.ecanastra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Length-prefixed UTF-8 frames, so messages cannot be split ambiguously. */
public final class FrameCodec {
    /**
     * 256 * 1024 = 262144, a limit on the encoded byte count, not on characters.
     */
    public static final int MAX_BYTES = 256 * 1024;
    private FrameCodec() {}

    public static String read(InputStream input) throws IOException {
        // DataInputStream adds no buffer, so a new wrapper per call reads nothing past this frame.
        DataInputStream stream = new DataInputStream(input);
        int length = stream.readInt();
        if (length < 1 || length > MAX_BYTES) { throw new IOException("Tamanho de mensagem inválido"); }
        // readFully blocks until every byte arrives and throws EOFException if the stream ends
        // first.
        byte[] data = new byte[length]; stream.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    public static void write(OutputStream output, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // An empty string is rejected too, matching the reader's lower bound.
        if (data.length < 1 || data.length > MAX_BYTES) { throw new IOException("Mensagem muito grande"); }
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeInt(data.length); stream.write(data); stream.flush();
    }
}
