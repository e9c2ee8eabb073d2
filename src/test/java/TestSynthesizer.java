/*
 * Acts as a MIDI synthesizer that is also its own receiver, counting each note-on short message in
 * a static counter that tests can read and ignoring all other messages. The nested provider hands
 * out that one shared instance for any device info it is asked about, so everything using the
 * device adds to the same count. The rest of the Synthesizer interface gives empty, zero or
 * refusing answers.
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

// stand-in for the phone's synthesizer, where the test machine has no audio line: it counts the notes it is sent
public class TestSynthesizer implements Synthesizer, Receiver {
    /**
     * Volatile so a test thread sees increments made on whichever thread sends the messages.
     */
    public static volatile int notes;
    static final TestSynthesizer DEVICE = new TestSynthesizer();
    /**
     * An anonymous subclass is needed because MidiDevice.Info's constructor is protected.
     */
    static final MidiDevice.Info INFO = new MidiDevice.Info("Test synthesizer", "tests", "counts notes", "1") {
    };
    private boolean open;

    public static class Provider extends MidiDeviceProvider {
        public MidiDevice.Info[] getDeviceInfo() {
            return new MidiDevice.Info[]{INFO};
        }

        /**
         * Ignores the requested info and returns the single shared DEVICE.
         */
        public MidiDevice getDevice(MidiDevice.Info info) {
            return DEVICE;
        }
    }

    public void send(MidiMessage message, long timeStamp) {
        if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON) {
            notes++;
        }
    }

    public MidiDevice.Info getDeviceInfo() {
        return INFO;
    }

    /**
     * Only records the state; close leaves it set, so once opened the device keeps reporting open.
     */
    public void open() {
        open = true;
    }

    public void close() {
    }

    public boolean isOpen() {
        return open;
    }

    public long getMicrosecondPosition() {
        return -1;
    }

    /**
     * -1 means no limit on the number of receivers.
     */
    public int getMaxReceivers() {
        return -1;
    }

    public int getMaxTransmitters() {
        return 0;
    }

    /**
     * Returns itself, so messages written to the receiver reach send and the counter.
     */
    public Receiver getReceiver() {
        return this;
    }

    public List<Receiver> getReceivers() {
        return new ArrayList<Receiver>();
    }

    /**
     * No transmitters exist, in line with getMaxTransmitters returning 0.
     */
    public Transmitter getTransmitter() throws MidiUnavailableException {
        throw new MidiUnavailableException();
    }

    public List<Transmitter> getTransmitters() {
        return new ArrayList<Transmitter>();
    }

    public int getMaxPolyphony() {
        return 16;
    }

    public long getLatency() {
        return 0;
    }

    /**
     * Sixteen slots, all null; no channel objects are created.
     */
    public MidiChannel[] getChannels() {
        return new MidiChannel[16];
    }

    public VoiceStatus[] getVoiceStatus() {
        return new VoiceStatus[0];
    }

    public boolean isSoundbankSupported(Soundbank soundbank) {
        return false;
    }

    public boolean loadInstrument(Instrument instrument) {
        return false;
    }

    public void unloadInstrument(Instrument instrument) {
    }

    public boolean remapInstrument(Instrument from, Instrument to) {
        return false;
    }

    public Soundbank getDefaultSoundbank() {
        return null;
    }

    public Instrument[] getAvailableInstruments() {
        return new Instrument[0];
    }

    public Instrument[] getLoadedInstruments() {
        return new Instrument[0];
    }

    public boolean loadAllInstruments(Soundbank soundbank) {
        return false;
    }

    public void unloadAllInstruments(Soundbank soundbank) {
    }

    public boolean loadInstruments(Soundbank soundbank, Patch[] patches) {
        return false;
    }

    public void unloadInstruments(Soundbank soundbank, Patch[] patches) {
    }
}
