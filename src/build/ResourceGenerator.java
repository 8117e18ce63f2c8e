/*
 * Builds the game's binary resource files from text sources. main reads resources.txt line by
 * line: a ">" line closes the current output and opens the named file, and every other line
 * appends big-endian numbers, length-prefixed solid-colour PNGs or type-tagged silent WAVs to it.
 * Afterwards languages.txt, and the two text files of each asset folder holding both, become
 * count-prefixed writeUTF string lists.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Writes the game's binary resources into outDir from the readable sources in assetsDir:
 * resources.txt (images, fonts, sounds and tables, see its header) and the texts
 * (languages.txt and every language folder holding text_header.txt and text_white.txt).
 * Usage: java ResourceGenerator.java assetsDir outDir
 */
public class ResourceGenerator {
  public static void main(String[] args) throws IOException {
    Path assets = Paths.get(args[0]), out = Paths.get(args[1]);
    Files.createDirectories(out);
    DataOutputStream file = null;
    for (String line : Files.readAllLines(assets.resolve("resources.txt"), StandardCharsets.UTF_8)) {
      // Everything from # on is a comment, so a blank or comment-only line splits to one empty
      // token and is skipped.
      String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
      if (t[0].isEmpty()) continue;
      if (t[0].equals(">")) {
        if (file != null) file.close();
        file = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(out.resolve(t[1]))));
        continue;
      }
      // Each token after the kind is one value, so "b 1 2 3" writes three bytes. Integer.decode
      // reads 0x as hex and a leading 0 as octal (010 writes 8), and writeByte and writeShort keep
      // only the low 8 or 16 bits. A ">" line must come before any value line, as file starts
      // null.
      for (int i = 1; i < t.length; i++) {
        switch (t[0]) {
          case "b": file.writeByte(Integer.decode(t[i])); break;
          case "s": file.writeShort(Integer.decode(t[i])); break;
          case "i": file.writeInt(Integer.decode(t[i])); break;
          // Tokens 1 and 2 are width and height, so images begin at token 3; colours parse as hex
          // longs so values such as FF0000FF, beyond int range, still fit.
          case "img": if (i > 2) block(file, png(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Long.parseLong(t[i], 16))); break;
          // The count sits in t[1]: for "wav 3" the single pass at i = 1 writes three entries,
          // each a MIME string and a 1600-sample clip, 0.2 s at 8 kHz.
          case "wav": for (int n = Integer.parseInt(t[1]); n > 0; n--) { file.writeUTF("audio/x-wav"); block(file, wav(1600)); } break;
          default: throw new IOException("unknown line: " + line);
        }
      }
    }
    if (file != null) file.close();
    text(assets.resolve("languages.txt"), out.resolve("languages.dat"));
    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(assets, Files::isDirectory)) {
      for (Path dir : dirs) {
        if (Files.exists(dir.resolve("text_header.txt")) && Files.exists(dir.resolve("text_white.txt"))) {
          Path target = Files.createDirectories(out.resolve(dir.getFileName().toString()));
          text(dir.resolve("text_header.txt"), target.resolve("text_header.dat"));
          text(dir.resolve("text_white.txt"), target.resolve("text_white.dat"));
        }
      }
    }
  }

  /** One entry a line (UTF-8), written as int count and writeUTF per entry. */
  static void text(Path in, Path out) throws IOException {
    if (!Files.exists(in)) return;
    // CRLF becomes LF and one final newline is dropped, so "a\n\nb\n" gives three entries (a,
    // empty, b); split with -1 keeps inner empty lines, and an empty file gives count 0.
    String s = new String(Files.readAllBytes(in), StandardCharsets.UTF_8).replace("\r\n", "\n");
    if (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
    String[] lines = s.isEmpty() ? new String[0] : s.split("\n", -1);
    try (DataOutputStream o = new DataOutputStream(Files.newOutputStream(out))) {
      o.writeInt(lines.length);
      for (String l : lines) o.writeUTF(l);
    }
  }

  static void block(DataOutputStream o, byte[] data) throws IOException {
    o.writeInt(data.length);
    o.write(data);
  }

  /** A w x h PNG of one RGBA colour: uncompressed, so the game can mirror the small ones byte by byte. */
  static byte[] png(int w, int h, long rgba) throws IOException {
    int row = 1 + 4 * w;
    byte[] raw = new byte[row * h];
    for (int p = 0; p < raw.length; p++) {
      int x = p % row;
      // Each row is filter byte 0 then w pixels; byte (x - 1) mod 4 of a pixel takes bits 31-24,
      // 23-16, 15-8, 7-0 of rgba, read as 0xRRGGBBAA.
      raw[p] = x == 0 ? 0 : (byte) (rgba >> (24 - 8 * ((x - 1) % 4)));
    }
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    z.write(0x78);
    z.write(0x01);
    // zlib stream (header 78 01) of stored deflate blocks of at most 65535 bytes: a byte flagging
    // the last block, little-endian LEN and its complement NLEN, then the raw bytes.
    for (int p = 0; p < raw.length; p += 65535) {
      int n = Math.min(65535, raw.length - p);
      z.write(p + n == raw.length ? 1 : 0);
      z.write(n);
      z.write(n >> 8);
      z.write(~n);
      z.write(~n >> 8);
      z.write(raw, p, n);
    }
    Adler32 adler = new Adler32();
    adler.update(raw);
    new DataOutputStream(z).writeInt((int) adler.getValue());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(png);
    d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    DataOutputStream hd = new DataOutputStream(ihdr);
    hd.writeInt(w);
    hd.writeInt(h);
    hd.write(new byte[] { 8, 6, 0, 0, 0 });
    chunk(d, "IHDR", ihdr.toByteArray());
    chunk(d, "IDAT", z.toByteArray());
    chunk(d, "IEND", new byte[0]);
    return png.toByteArray();
  }

  /**
   * Length, type, data, then CRC-32 over type and data only.
   */
  static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    d.writeInt(data.length);
    d.write(t);
    d.write(data);
    d.writeInt((int) crc.getValue());
  }

  /** A silent WAV: PCM 8 kHz, 8-bit mono, the given number of samples. */
  static byte[] wav(int samples) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
    // RIFF size counts all bytes after its own 8: 36 header bytes plus samples, 1636 for 1600.
    le(o, 36 + samples, 4);
    o.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
    le(o, 16, 4);
    le(o, 1, 2);
    le(o, 1, 2);
    le(o, 8000, 4);
    le(o, 8000, 4);
    le(o, 1, 2);
    le(o, 8, 2);
    o.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
    le(o, samples, 4);
    // Unsigned 8-bit PCM is silent at 128.
    for (int i = 0; i < samples; i++) o.write(128);
    return o.toByteArray();
  }

  static void le(ByteArrayOutputStream o, int v, int bytes) {
    for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
  }
}
