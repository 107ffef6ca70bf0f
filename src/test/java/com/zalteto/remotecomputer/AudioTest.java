/*
 * End-to-end check of audio reception. A network namespace, joined to the host by a veth pair,
 * runs a Java sound-server stub that serves a sox-made sine tone. The activity under Robolectric
 * is pointed at that address, and its received chunk must be a WAV whose samples appear byte for
 * byte in the tone. Class setup and teardown create and remove the namespace, so the test needs ip
 * and sox on the path and the right to create namespaces.
 */
package com.zalteto.remotecomputer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The computer's sound. The computer's stand-in runs on a host of its own, a network
 * namespace made here (the client binds port 9997 itself), with a tone made by sox.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * This is the address of the namespace end of the veth pair; the host end is 10.213.7.1.
     */
    private static final String COMPUTER = "10.213.7.2";
    private static final File SOUND = new File("target/tone.wav");
    private static Process computer;

    /**
     * The command is split on single spaces, so no argument may contain a space. A non-zero exit
     * fails the test, with the command as the message.
     */
    private static void run(String command) throws Exception {
        Process process = new ProcessBuilder(command.split(" ")).inheritIO().start();
        assertEquals(command, 0, process.waitFor());
    }

    @BeforeClass
    public static void startComputer() throws Exception {
        // Any namespace left from an earlier run is removed here. The exit code is not checked,
        // because this fails when no such namespace exists.
        new ProcessBuilder("ip", "netns", "del", "rc-computer").start().waitFor();
        run("ip netns add rc-computer");
        run("ip link add rc-host type veth peer name rc-computer netns rc-computer");
        run("ip addr add 10.213.7.1/24 dev rc-host");
        run("ip link set rc-host up");
        run("ip netns exec rc-computer ip addr add " + COMPUTER + "/24 dev rc-computer");
        run("ip netns exec rc-computer ip link set rc-computer up");
        // Makes 3 seconds of 440 Hz at 8000 Hz, mono, 16-bit: 8000 × 2 × 3 = 48000 bytes of
        // samples after the header.
        run("sox -n -r 8000 -c 1 -b 16 " + SOUND + " synth 3 sine 440");
        computer = new ProcessBuilder("ip", "netns", "exec", "rc-computer", System.getProperty("java.home") + "/bin/java",
                "-cp", "target/test-classes", "com.zalteto.stubs.ComputerSoundService", SOUND.getPath()).inheritIO().start();
    }

    @AfterClass
    public static void stopComputer() throws Exception {
        if (computer != null)
            computer.destroy();
        run("ip netns del rc-computer");
    }

    /**
     * Binding succeeds only once the client has released port 9997, which shows that reception has
     * really stopped.
     */
    private static boolean portFree() {
        try {
            new DatagramSocket(9997).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void audioControlPlaysWhatTheComputerSendsUntilPressedAgain() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        // Every media source is reported as 500 ms long, so the shadow players can reach
        // completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TransmissionActivity activity = Robolectric.buildActivity(TransmissionActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ip)).setText(COMPUTER);

        activity.findViewById(R.id.audio).performClick();
        // This waits until at least three players exist and the newest one is playing. By then the
        // first has finished, as the next line asserts.
        TestSupport.until(() -> players.size() > 2 && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        activity.findViewById(R.id.audio).performClick();
        TestSupport.until(AudioTest::portFree);
        Thread.sleep(500);

        byte[] piece = Files.readAllBytes(new File(activity.getFilesDir(), "test_reception_remote_computer").toPath());
        // 44 is the size of a plain WAV header. 8000 bytes of 16-bit samples at 8000 Hz mono is
        // 0.5 s, which matches the 500 ms duration reported above.
        assertTrue(piece.length > 44 && piece.length <= 8000);
        assertEquals("RIFF", new String(piece, 0, 4, "US-ASCII"));
        // ISO-8859-1 maps each byte to exactly one char, so contains works as a search for a byte
        // sequence.
        String sound = new String(Files.readAllBytes(SOUND.toPath()), "ISO-8859-1");
        assertTrue(sound.contains(new String(Arrays.copyOfRange(piece, 44, piece.length), "ISO-8859-1")));
    }
}
