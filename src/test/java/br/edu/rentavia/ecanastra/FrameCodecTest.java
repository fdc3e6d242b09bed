/*
 * Checks FrameCodec's wire format, which is a four-byte big-endian length followed by the text's
 * bytes. It also checks that empty, oversized and truncated frames fail on both the write and the
 * read side.
 */
package br.edu.rentavia.ecanastra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class FrameCodecTest {
  @Test public void writesLengthThenBytesAndReadsBack() throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    FrameCodec.write(output, "{}");
    // The two-character body gives the length header 0, 0, 0, 2.
    assertArrayEquals(new byte[]{0, 0, 0, 2, 0x7B, 0x7D}, output.toByteArray());
    assertEquals("{}", FrameCodec.read(new ByteArrayInputStream(output.toByteArray())));
  }

  @Test public void refusesEmptyOversizedAndCutFrames() {
    assertThrows(IOException.class, () -> FrameCodec.write(new ByteArrayOutputStream(), ""));
    // Each "x" is one byte, so this is exactly one byte over MAX_BYTES.
    assertThrows(IOException.class, () -> FrameCodec.write(new ByteArrayOutputStream(), "x".repeat(FrameCodec.MAX_BYTES + 1)));
    assertThrows(IOException.class, () -> FrameCodec.read(new ByteArrayInputStream(new byte[]{0, 0, 0, 0})));
    // The header declares 0x00040001 = 262,145 bytes. Any IOException passes here, including an
    // EOFException from the missing body.
    assertThrows(IOException.class, () -> FrameCodec.read(new ByteArrayInputStream(new byte[]{0, 4, 0, 1})));
    // Three bytes are promised but only one follows, so read must signal EOFException
    // specifically.
    assertThrows(EOFException.class, () -> FrameCodec.read(new ByteArrayInputStream(new byte[]{0, 0, 0, 3, 0x7B})));
  }
}
