package com.zalteto.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the sound service of the controlled computer, which cannot be had here. A UDP
 * server on port 9997: each request is answered, to its sender, with the next piece of the WAV
 * file it is given (PCM, 8000 Hz), each piece a playable WAV file of at most 8000 bytes; after the
 * last piece it starts again. Usage: java com.zalteto.stubs.ComputerSoundService sound.wav
 */
public class ComputerSoundService {
    static final int PORT = 9997;
    static final int MAX_PACKET = 8000;
    static final int HEADER = 44;

    public static void main(String[] args) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(args[0]))).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the RIFF chunks for the format and the samples.
        byte[] fmt = null;
        int dataStart = 0, dataLength = 0;
        for (int pos = 12; pos + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), pos, 4, "US-ASCII");
            int size = wav.getInt(pos + 4);
            if (id.equals("fmt ")) {
                fmt = new byte[16];
                System.arraycopy(wav.array(), pos + 8, fmt, 0, 16);
            } else if (id.equals("data")) {
                dataStart = pos + 8;
                dataLength = Math.min(size, wav.limit() - dataStart);
                break;
            }
            pos += 8 + size + (size & 1);
        }
        int blockAlign = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getShort(12);
        int pieceLength = (MAX_PACKET - HEADER) / blockAlign * blockAlign;

        DatagramSocket socket = new DatagramSocket(PORT);
        byte[] request = new byte[1024];
        int offset = 0;
        for (;;) {
            DatagramPacket packet = new DatagramPacket(request, request.length);
            socket.receive(packet);
            if (offset >= dataLength)
                offset = 0;
            int length = Math.min(pieceLength, dataLength - offset);
            byte[] piece = wavFile(fmt, wav.array(), dataStart + offset, length);
            offset += length;
            socket.send(new DatagramPacket(piece, piece.length, packet.getSocketAddress()));
        }
    }

    private static byte[] wavFile(byte[] fmt, byte[] samples, int from, int length) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER + length);
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes("RIFF");
        data.writeInt(Integer.reverseBytes(36 + length));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.write(fmt);
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(length));
        data.write(samples, from, length);
        return out.toByteArray();
    }
}
