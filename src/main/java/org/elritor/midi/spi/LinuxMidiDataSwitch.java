/*
 * Turns the byte stream of a MIDI device file into whole messages for a MidiDataAcceptor, and
 * writes outgoing sysex bytes straight to the device. switchOn starts a daemon reader that runs
 * each byte through parse. Running status, partial data bytes and a growing sysex live in fields
 * that only that thread touches. The acceptor and the on flag are volatile because other threads
 * set them. The acceptor may be set before or after switching on, and messages parsed while it is
 * null are dropped.
 */
package org.elritor.midi.spi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Parses the raw MIDI bytes of the input pipe on a daemon thread and hands each complete message
 * to the acceptor. Either the output stream or the input pipe is null for a device that only
 * sends or only receives.
 */
public class LinuxMidiDataSwitch implements MidiDataSwitch, Runnable
{
   private OutputStream                midiOutputStream  = null;
   private RandomAccessFile            midiInputPipe     = null;
   private volatile MidiDataAcceptor   acceptor          = null;
   /**
    * Cleared by switchOff; the reader notices only between bytes or after its current read
    * returns.
    */
   private volatile boolean            on                = false;

   private byte[]    sysex       = null;
   private int       sysexLength = -1;    // -1 while no sysex is gathered
   private int       status      = 0;     // running status, 0 for none
   private byte[]    data        = new byte[2];
   /**
    * Number of data bytes gathered in data for the current status.
    */
   private int       count       = 0;

   public LinuxMidiDataSwitch( OutputStream midiOutputStream, RandomAccessFile midiInputPipe )
   {
      super();
      this.midiOutputStream = midiOutputStream;
      this.midiInputPipe = midiInputPipe;
   }

   public void switchOn()
   {
      // A send-only device gets no reader thread, and on stays false.
      if ( midiInputPipe == null )
         return;
      on = true;
      Thread reader = new Thread(this, "LinuxMidiDataSwitch");
      reader.setDaemon(true);
      reader.start();
   }

   public void switchOff()
   {
      on = false;
   }

   public void setMidiDataAcceptor(MidiDataAcceptor acceptor)
   {
      this.acceptor = acceptor;
   }

   /**
    * Flushes at once, since the device wraps the stream in a large buffer.
    */
   public void sendSysex(int length, byte[] data)
   {
      try
      {
         midiOutputStream.write(data, 0, length);
         midiOutputStream.flush();
      }
      catch ( IOException e ) { e.printStackTrace(); }
   }

   /**
    * Reads through the channel, whose blocked read ends when the device closes the pipe.
    */
   public void run()
   {
      // Sized once per run from EnvironmentDetector; a sysex longer than this is dropped whole.
      sysex = new byte[EnvironmentDetector.getLongBufLen()];
      ByteBuffer buffer = ByteBuffer.allocate(1024);
      try
      {
         // A read of -1 at the end of the stream ends the thread, and so does any IOException,
         // silently.
         while ( on && midiInputPipe.getChannel().read(buffer) >= 0 )
         {
            buffer.flip();
            while ( on && buffer.hasRemaining() )
               parse(buffer.get() & 0xFF);
            buffer.clear();
         }
      }
      catch ( IOException e ) { }
   }

   private void parse(int b)
   {
      // Real-time bytes go out alone at once and leave running status, gathered data and any sysex
      // untouched, so F8 inside 90 40 .. 64 still yields 90 40 64.
      if ( b >= 0xF8 )
         deposit(1, b);
      else if ( b < 0x80 )
      {
         if ( sysexLength >= 0 && sysexLength < sysex.length )
            sysex[sysexLength++] = (byte) b;
         else if ( sysexLength >= 0 )
            sysexLength = -1;   // too long for the buffer: dropped
         else if ( status != 0 )
         {
            // With running status, 90 3c 64 3e 64 gives two note messages from one status byte.
            data[count++] = (byte) b;
            if ( count == dataLength(status) )
            {
               deposit(count + 1, status);
               count = 0;
               // System common status is not kept as running status: after F2 10 20, further data
               // bytes are ignored.
               if ( status >= 0xF0 )
                  status = 0;
            }
         }
      }
      else
      {
         MidiDataAcceptor a = acceptor;
         // An F7 completes the sysex only if it still fits. The acceptor gets this parser's own
         // buffer, which the next F0 overwrites. Any other status byte abandons an open sysex.
         if ( b == 0xF7 && sysexLength >= 0 && sysexLength < sysex.length && a != null )
         {
            sysex[sysexLength++] = (byte) b;
            a.depositSysex(sysexLength, sysex);
         }
         sysexLength = -1;
         if ( b == 0xF0 )
         {
            sysex[0] = (byte) b;
            sysexLength = 1;
         }
         int length = dataLength(b);
         // Status bytes that start no message (F0, F4, F5, F7) clear running status, so stray data
         // bytes after them are dropped.
         status = length > 0 ? b : 0;
         count = 0;
         // Only F6 has no data bytes, so it is handed on at once.
         if ( length == 0 )
            deposit(1, b);
      }
   }

   /**
    * Unused data bytes are handed on as 0.
    */
   private void deposit(int length, int status)
   {
      MidiDataAcceptor a = acceptor;
      if ( a != null )
         a.depositShort(length, (byte) status, length > 1 ? data[0] : 0, length > 2 ? data[1] : 0);
   }

   /**
    * The data bytes that follow a status byte below 0xF8, or -1 where it starts no message.
    */
   private static int dataLength(int status)
   {
      switch ( status )
      {
         case 0xF1 : case 0xF3 : return 1;
         case 0xF2 : return 2;
         case 0xF6 : return 0;
      }
      if ( status >= 0xF0 )
         return -1;
      // C0 to DF take one data byte (0xD5 & 0xE0 = 0xC0); the other channel statuses, 80 to BF and
      // E0 to EF, take two.
      return ( status & 0xE0 ) == 0xC0 ? 1 : 2;
   }
}
