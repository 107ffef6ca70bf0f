package com.zalteto.remotecomputer.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.zalteto.remotecomputer.TransmissionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Receives audio from the server over UDP on port 9997 while the flag stays set.
 */
public class audio {

    static final int FREQUENCEECHANTILLONAGE = 8000;
    final int FREQUENCE = 300;
    static String requeteSon = "oh serveur, envoit moi le son";
    private int SERVER_PORT = 9997;
    private DatagramPacket packet;
    private DatagramSocket client;
    private byte[] buffer;
    private MediaPlayer mp;
    FileOutputStream fos;
    private volatile boolean flag = false;
    private Thread receptionThread;
    private TransmissionActivity context;
    private File fileReception;


    public audio(TransmissionActivity transmissionActivity) {
        this.context = transmissionActivity;
        fileReception = new File(context.getFilesDir() + "/test_reception_remote_computer");

    }

    private void writeToFile(byte[] data) {
        try {
            // MODE_PRIVATE replaces the file each time, so it only ever holds the latest packet.
            fos = context.openFileOutput("test_reception_remote_computer", Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void start() {
        // Mise a TRUE du flag
        this.flag = true;

        // Demarrage du thread de reception audio
        receptionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Binds locally to the same port number that requests are sent to on the
                    // server.
                    client = new DatagramSocket(SERVER_PORT);
                    Log.e("audio transmission", "Debut de la Reception. " + context.getIp() + ":" + SERVER_PORT + " ");

                    // Lancement de la reception
                    beginReception();
                } catch (IOException e) {
                    Log.e("audio transmission error", "failled to connect to audio server " + e.getMessage());
                } catch (Exception e) {
                    Log.e("audio transmission error", "failled to connect to audio server " + e.getMessage());
                }
            }
        });
        receptionThread.start();

    }

    public void stop() {
        // Clearing the flag ends the receive loop after its current iteration; closing the socket
        // makes a blocked receive throw, which is then logged.
        this.flag = false;
        // The player is stopped if it is still playing, then released and dropped.
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.release();
            mp = null;
        }

        if (client != null && !client.isClosed())
            client.close();
        client = null;
        receptionThread = null;
        System.gc();
    }

    /*
    * Boucle de reception et de lecture du son tant que le flag est actif
    */
    private void beginReception() {
        // Each loop sends one request, waits up to FREQUENCE ms for a single packet, then writes
        // that packet to a file and plays it with a new MediaPlayer, releasing the previous one.
        while (flag) {
            try {

                // Envoit de la requete de son au serveur
                InetSocketAddress serverAddress = new InetSocketAddress(context.getIp(), SERVER_PORT);
                // The length is the character count of the request, which matches its byte count
                // only while the text stays single-byte.
                packet = new DatagramPacket(requeteSon.getBytes(), requeteSon.length(), serverAddress);
                client.send(packet);


                // Receives at most 8000 bytes per packet; a longer datagram is cut off.
                buffer = new byte[FREQUENCEECHANTILLONAGE];

                // packet pour recevoir le son
                packet = new DatagramPacket(buffer, buffer.length);

                // Temps d'attente maximum pour une reception de packet
                client.setSoTimeout(FREQUENCE);

                // Reception d'un packet avec les donnees audio
                client.receive(packet);

                // Seuls les packets provenant du serveur sont lus
                if (!serverAddress.getAddress().equals(packet.getAddress()))
                    continue;

                // recuperation de la longueur du packet
                int pLength = packet.getLength();

                // Temporisation de 'FREQUENCE' ms
                Thread.sleep(FREQUENCE);

                // Ajustement de la taille du packet
                if (pLength < buffer.length)
                    buffer = Arrays.copyOf(buffer, pLength);

                // Ecriture des donnees audio dans un fichier en memoire
                writeToFile(buffer);
                Log.e("audio reception", "buffer length " + buffer.length);

                // Demarrage de la lecture du fichier stocke en memoire
                if (mp != null)
                    mp.release();
                mp = new MediaPlayer();
                FileInputStream fis = new FileInputStream(fileReception);
                try {
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                mp.prepare();
                mp.setLooping(false);
                mp.start();
            } catch (Exception e) {
                Log.e("audio transmission error", "echec au niveau de la lecture du flux. " + e.getMessage());
            }
        }
    }
}
