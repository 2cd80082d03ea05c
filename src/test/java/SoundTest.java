/*
 * Writes a MIDI file for the music track and WAV files for three effects, then plays them through
 * GameView.setTrack and playTrack. GameView's private player, trackData and trackIds are read by
 * reflection, to see which Player is live and which track bytes stay cached. After each test the
 * track is stopped and sound is enabled again, so the next test starts with no player.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Music and sound effects, played from a MIDI file and WAV files that the tests make. */
public class SoundTest {
    /**
     * These are indexes into ResourceTable.resourceFiles. The effects' files are written under
     * those names.
     */
    private static final int MUSIC = 47, EFFECT = 46, EFFECT2 = 49, EFFECT3 = 50;

    @BeforeClass
    public static void makeFiles() throws Exception {
        Host.start();
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        // 2400 ticks at 24 per quarter is 100 quarters. At MIDI's default 120 beats per minute
        // that is 50 seconds, so the note is still sounding when it is checked.
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 2400));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, midi);
        Host.write("DigDugTheme.mid", midi.toByteArray());
        // Each effect is 20000 one-byte samples, 2.5 seconds at 8000 Hz. The three together pass
        // the 50000 bytes that the cache test relies on.
        for (int id : new int[] { EFFECT, EFFECT2, EFFECT3 }) Host.write(ResourceTable.resourceFiles[id], wav(20000));
    }

    private static byte[] wav(int samples) throws Exception {
        byte[] pcm = new byte[samples];
        // Twenty samples up and twenty down give a 40-sample period, a 200 Hz square wave at 8000
        // Hz.
        for (int i = 0; i < samples; i++) pcm[i] = (byte) (i % 40 < 20 ? 40 : -40);
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, samples), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /**
     * Reads a private field, since the tests check player state that GameView doesn't expose.
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Player player() throws Exception {
        return (Player) field(GameView.class, null, "player");
    }

    private static void play(int track, boolean effect) {
        GameView.setTrack(track, effect);
        // After this call, the music test finds the MIDI player's iLoopCount at -1.
        GameView.playTrack(0, -1);
    }

    @After
    public void stop() {
        // Stopping with 0 clears the player, as the first test shows. Stopping with 1 leaves it.
        GameView.stopTrackOnZero(0);
        GameView.setSoundEnabled(true);
    }

    @Test
    public void musicLoopsAndASoundEffectReplacesIt() throws Exception {
        play(MUSIC, false);
        Player music = player();
        assertEquals("audio/midi", music.getContentType());
        assertEquals(Player.STARTED, music.getState());
        assertEquals(-1, field(music.getClass(), music, "iLoopCount"));

        play(EFFECT, true);
        Player effect = player();
        assertEquals("audio/x-wav", effect.getContentType());
        Clip clip = (Clip) field(effect.getClass(), effect, "clip");
        // The music's Player is closed, not just stopped, once the effect's clip is running.
        Host.until(clip::isRunning);
        assertEquals(Player.CLOSED, music.getState());

        GameView.stopTrackOnZero(1);
        assertSame(effect, player());
        GameView.stopTrackOnZero(0);
        assertNull(player());
    }

    @Test
    public void theSameTrackGoesOnOrRestartsWithTheSamePlayer() throws Exception {
        play(MUSIC, false);
        Player music = player();
        play(MUSIC, false);
        assertSame(music, player());
        // A stopped player is started again instead of being replaced.
        music.stop();
        play(MUSIC, false);
        assertSame(music, player());
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void theTrackCacheDropsTheLeastPlayedTrackBeyond50000Bytes() throws Exception {
        play(EFFECT, true);
        play(EFFECT2, true);
        play(EFFECT, true);
        // EFFECT has been played twice and EFFECT2 once. Adding EFFECT3 takes the cache past 50000
        // bytes, so EFFECT2's bytes are the ones dropped.
        play(EFFECT3, true);
        byte[][] data = (byte[][]) field(GameView.class, null, "trackData");
        int[] ids = (int[]) field(GameView.class, null, "trackIds");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == EFFECT2) assertNull(data[i]);
            if (ids[i] == EFFECT || ids[i] == EFFECT3) assertNotNull(data[i]);
        }
    }

    @Test
    public void aPackedTrackIsReadToItsEndOnly() throws Exception {
        byte[] wav = wav(100);
        Host.write("p.mbf", ResourceTest.bundle(wav, new byte[] { 1, 2, 3 }));
        // 2 << 24 is entry 0 of p.mbf. Its cached bytes must stop at the WAV's own length, without
        // the three bytes that follow it.
        play(2 << 24, true);
        byte[][] data = (byte[][]) field(GameView.class, null, "trackData");
        int[] ids = (int[]) field(GameView.class, null, "trackIds");
        for (int i = 0; i < ids.length; i++) if (ids[i] == 2 << 24) assertArrayEquals(wav, data[i]);
    }

    @Test
    public void disabledSoundStopsThePlayerAndPlaysNothing() throws Exception {
        play(MUSIC, false);
        // Disabling sound drops the live player at once, and later play calls create none.
        GameView.setSoundEnabled(false);
        assertNull(player());
        play(MUSIC, false);
        assertNull(player());
    }
}
