/*
 * Drives the Linux device provider end to end through Java Sound. A FIFO listed in linuxdevices
 * acts as the device file, so bytes the device writes, or that the test writes into the FIFO, are
 * read back by the device and reach a Collector set on its transmitter. linuxdevices runs once
 * before any test, so all tests share one provider and one device per file. Each test opens the
 * device and closes it in finally, so the next test can open it again.
 */
package org.elritor.midi.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A FIFO stands in for the raw MIDI device file: what the device writes comes back as its input.
 * Surefire runs the tests in target/test-run, where the linuxdevices file is written before
 * MidiSystem first loads the provider.
 */
class ElritorLinuxMidiDeviceTest
{
   /**
    * Absolute, so the paths written into linuxdevices match the names the provider reports.
    */
   static File fifo = new File("midi-fifo").getAbsoluteFile();
   static File plain = new File("plain-device").getAbsoluteFile();

   /** Keeps each message as "short 903c64" or "sysex f07e01f7". */
   static class Collector implements Receiver
   {
      /**
       * Queues let the reader thread hand messages to the test thread, which waits on them.
       */
      BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
      BlockingQueue<Long> timeStamps = new LinkedBlockingQueue<Long>();

      public void send(MidiMessage m, long timeStamp)
      {
         timeStamps.add(timeStamp);
         messages.add(( m instanceof SysexMessage ? "sysex " : "short " ) + HexFormat.of().formatHex(m.getMessage()));
      }

      public void close() { }

      /**
       * Waits at most five seconds and then returns null, so a missing message fails the assertion
       * instead of hanging.
       */
      String next() throws Exception { return messages.poll(5, TimeUnit.SECONDS); }
   }

   @BeforeAll
   static void linuxdevices() throws Exception
   {
      fifo.delete();
      // mkfifo must succeed, since the tests need a pipe rather than a plain file.
      assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
      Files.writeString(plain.toPath(), "");
      // The missing path and the blank line check that only existing files become devices.
      Files.writeString(new File("linuxdevices").toPath(),
         fifo + "\n" + plain + "\n/dev/no-such-midi\n\n");
   }

   static MidiDevice device(File file) throws Exception
   {
      for ( MidiDevice.Info info : MidiSystem.getMidiDeviceInfo() )
         if ( info.getName().equals(file.getPath()) )
            return MidiSystem.getMidiDevice(info);
      // Null when the provider did not list the file.
      return null;
   }

   static Collector listen(MidiDevice device) throws Exception
   {
      Collector collector = new Collector();
      device.getTransmitter().setReceiver(collector);
      return collector;
   }

   @Test
   void listsTheExistingDeviceFilesAndHandsBackTheSameDevice() throws Exception
   {
      List<String> names = new ArrayList<String>();
      for ( MidiDevice.Info info : MidiSystem.getMidiDeviceInfo() )
         if ( info.getDescription().equals("Elritor Linux Midi Device") )
         {
            names.add(info.getName());
            assertSame(MidiSystem.getMidiDevice(info), MidiSystem.getMidiDevice(info));
         }
      // Only the two existing files appear, in file order; the missing path is left out.
      assertEquals(List.of(fifo.getPath(), plain.getPath()), names);
      MidiDevice device = device(fifo);
      assertTrue(device instanceof ElritorLinuxMidiDevice);
      // -1 is Java Sound's value for no limit on receivers or transmitters.
      assertEquals(-1, device.getMaxReceivers());
      assertEquals(-1, device.getMaxTransmitters());
   }

   @Test
   void aMessageSentComesBackThroughTheTransmitter() throws Exception
   {
      MidiDevice device = device(fifo);
      device.getTransmitter();   // no receiver set yet
      Collector collector = listen(device);
      device.open();
      // Taken after open, so the time stamp, in microseconds since open, is bounded by 1000 times
      // the elapsed milliseconds plus one; for example, 3 ms elapsed allows up to 4000.
      long opened = System.currentTimeMillis();
      try
      {
         device.getReceiver().send(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), -1);
         assertEquals("short 903c64", collector.next());
         long timeStamp = collector.timeStamps.poll();
         assertTrue(timeStamp >= 0 && timeStamp <= 1000 * ( System.currentTimeMillis() - opened + 1 ));
      }
      finally
      {
         device.close();
      }
   }

   @Test
   void theBytesWrittenIntoTheDeviceFileArriveAsMessages() throws Exception
   {
      MidiDevice device = device(fifo);
      Collector collector = listen(device);
      device.open();
      try ( FileOutputStream out = new FileOutputStream(fifo) )
      {
         // running status, a clock inside a note, a program change, a sysex and a stray byte, a
         // sysex cut off by a note, a song position and two stray bytes, then a stop
         out.write(HexFormat.of().parseHex("903c643e64" + "9040f864" + "c005" + "f07e01f7" + "05"
            + "f00102" + "903c00" + "f210203031" + "fc"));
         // F8 comes out between the notes because real-time bytes are handed on at once; the sysex
         // f00102 is cut off by 90 and yields nothing.
         for ( String expected : new String[] { "short 903c64", "short 903e64", "short f8",
            "short 904064", "short c005", "sysex f07e01f7", "short 903c00", "short f21020", "short fc" } )
            assertEquals(expected, collector.next());
         // The stray 05 and the 30 31 after the song position must yield nothing more.
         assertNull(collector.messages.poll(300, TimeUnit.MILLISECONDS));
      }
      finally
      {
         device.close();
      }
   }

   @Test
   void aClosedDeviceHandsNothingOnAndOpensAgain() throws Exception
   {
      MidiDevice device = device(fifo);
      Collector before = listen(device);
      device.open();
      device.close();
      // On Linux, opening the FIFO read-write does not wait for a reader, so the write succeeds
      // while the device is closed.
      try ( RandomAccessFile pipe = new RandomAccessFile(fifo, "rw") )
      {
         pipe.write(HexFormat.of().parseHex("903c64"));
         // A closed device must not hand on what is written to its file.
         assertNull(before.messages.poll(300, TimeUnit.MILLISECONDS));
      }
      Collector after = listen(device);
      device.open();
      try
      {
         device.getReceiver().send(new ShortMessage(ShortMessage.NOTE_OFF, 1, 62, 0), -1);
         // NOTE_OFF on channel 1 is status 81, and 62 is 3e. It must be the first message, so the
         // note written while the device was closed never reaches the new receiver.
         assertEquals("short 813e00", after.next());
         // The first Collector gets nothing after the device is opened again.
         assertNull(before.messages.poll());
      }
      finally
      {
         device.close();
      }
   }
}
