/*
 * Drives one Linux MIDI device file as a javax.sound.midi device that can be input, output or
 * both, as set by its type code. open() opens the file as a RandomAccessFile and wraps it in
 * streams; for the combined type one descriptor serves both directions. It then hands the output
 * stream and input pipe to a LinuxMidiDataSwitch and registers this object as its acceptor.
 * Incoming bytes come back through depositShort/depositSysex, become MidiMessages and go to the
 * receivers of all transmitters. Outgoing messages from handed-out receivers go to the switch's
 * sendSysex. Open, close and sends serialise on sObj.
 */
package org.elritor.midi.spi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

public class ElritorLinuxMidiDevice implements MidiDevice, MidiDataAcceptor
{
   private BufferedInputStream   midiInputStream   = null;
   private OutputStream          midiOutputStream  = null;
   private RandomAccessFile      midiInputPipe     = null;
   private RandomAccessFile      midiOutputPipe    = null;
   /**
    * Size of the BufferedOutputStream wrapped around the output descriptor, so written bytes
    * collect in that buffer before they reach the device.
    */
   private final int STREAM_SIZE = 190779;
   private MidiDataSwitch        lmds              = null;
   /**
    * Wall-clock time at open, in microseconds; getMicrosecondPosition subtracts it from the
    * current time.
    */
   private long                  start             = 0;
   private boolean               open              = false;
   private Info                  info;
   private int                   type              = 0;
   private boolean               input             = false;
   private boolean               output            = false;

   public  static final int MIDIIN = 1;
   public  static final int MIDIOUT = 2;
   public  static final int MIDIBOTH = 3;

   /**
    * Lock shared by open, close and receiver send, so a send cannot reach lmds while close is
    * switching it off and setting it to null.
    */
   private Object sObj = new Object();

   /**
    * Live lists of handed-out receivers and transmitters; getReceivers/getTransmitters return
    * these same Vector objects, and the inner close methods remove entries from them.
    */
   private Vector<Receiver> receivers = new Vector<Receiver>();
   private Vector<Transmitter> transmitters = new Vector<Transmitter>();


   /**
    * The type is used as bits: 1 gives input only, 2 gives output only, and 3 sets both input and
    * output; any other value leaves both flags false.
    */
   public ElritorLinuxMidiDevice( Info info, int type )
   {
      super();
      this.type = type;
      input = type == MIDIIN || type == MIDIBOTH;
      output = type == MIDIOUT || type == MIDIBOTH;
      this.info = info;
   }

   public void open()
      throws MidiUnavailableException
   {
      if ( isOpen() )
         return;
      synchronized(sObj)
      {
         openDevices();
         // Milliseconds times 1000 gives microseconds, so 1.5 s after open the position reads
         // 1,500,000.
         start = 1000 * System.currentTimeMillis();
         open = true;
      }
   }

   private void openDevices()
      throws MidiUnavailableException
   {
      if ( isOpen() )
         return;
      switch (type)
      {
         case MIDIIN : openInDevice(); break;
         case MIDIOUT : openOutDevice(); break;
         case MIDIBOTH : openAllDevices(); break;
      }
      // For MIDIIN the output stream is still null, and for MIDIOUT the input pipe is null; the
      // switch gets whichever side exists. Since open is set true only after this method returns,
      // canReceive() is false until then, and notifyTransmitters drops any data deposited before
      // that.
      lmds = new LinuxMidiDataSwitch(midiOutputStream, midiInputPipe);
      lmds.switchOn();
      lmds.setMidiDataAcceptor(this);
   }

   private void openInDevice()
      throws MidiUnavailableException
   {
      File file = new File(info.getName());
      try
      {
         midiInputPipe = new RandomAccessFile( file, "rw" );
         // The input stream reads through the pipe's own file descriptor instead of opening the
         // file a second time.
         midiInputStream = new BufferedInputStream(new FileInputStream(midiInputPipe.getFD()));
      }
      catch ( Exception e )
      {
         e.printStackTrace();
         throw new MidiUnavailableException("error open indevice :" + info);
      }
   }

   private void openOutDevice()
      throws MidiUnavailableException
   {
      try
      {
         // For MIDIBOTH the already opened input pipe is reused, so both directions share one
         // descriptor; openAllDevices opens input first, so the separate open here runs only if
         // that pipe is null.
         if ( type == MIDIBOTH )
            if ( midiInputPipe != null )
               midiOutputPipe = midiInputPipe;
            else
            {
               File file = new File(info.getName());
               midiOutputPipe = new RandomAccessFile( file, "rw" );
            }
         else
         {
            File file = new File(info.getName());
            midiOutputPipe = new RandomAccessFile( file, "rw" );
         }
      }
      catch ( Exception e )
      {
         e.printStackTrace();
         throw new MidiUnavailableException("error open outdevice :" + info.getName());
      }
      try {
         midiOutputStream = new FileOutputStream(midiOutputPipe.getFD());
         midiOutputStream = new BufferedOutputStream(midiOutputStream, STREAM_SIZE);
      } catch ( Exception e ) { e.printStackTrace(); throw new MidiUnavailableException("error open outdevice:" + info.getName()); }
   }

   private void openAllDevices()
      throws MidiUnavailableException
   {
      openInDevice();
      // If output cannot be opened, the input side is closed again so it does not stay open on its
      // own, and the open fails.
      try { openOutDevice(); } catch ( MidiUnavailableException mce ) { closeInDevice(); throw mce; }
   }

   /**
    * Files are closed before the switch is turned off and dropped; lmds is set to null even when
    * closing a file failed.
    */
   private void closeDevices()
      throws MidiUnavailableException
   {
      switch (type)
      {
         case MIDIIN  : closeInDevice();     break;
         case MIDIOUT : closeOutDevice();    break;
         case MIDIBOTH: closeAllDevices();   break;
      }
      if ( lmds != null )
         lmds.switchOff();
      lmds = null;
   }

   private synchronized void closeAllDevices()
      throws MidiUnavailableException
   {
      // Both halves are always attempted; an error is rethrown only after both tries, and if both
      // fail the output side's exception replaces the input side's.
      MidiUnavailableException m  = null;
      try       { closeInDevice(); }
      catch ( MidiUnavailableException mce )
      {
         if ( m == null )
            m = mce;
         System.out.println("ERROR : could not close input device:" + info);
      }
      try       { closeOutDevice(); }
      catch ( MidiUnavailableException mce )
      {
         m = mce;
         System.out.println("ERROR : could not close output device:" + info + " closing inputdevice anyway");
      }
      if ( m != null )
      {
         System.out.println("M IS NOT NULL");
         throw m;
      }
   }

   private void closeInDevice()
   throws MidiUnavailableException
   {
      Exception streamException = null;
      Exception pipeException = null;
      if ( type == MIDIBOTH || type == MIDIIN )
         try
         {
            midiInputPipe.close();
            midiInputPipe = null;
         } 
         catch ( Exception e ) { e.printStackTrace(); pipeException = e; }

      // The stream's exception is reported ahead of the pipe's when both fail, and each field is
      // nulled only when its own close succeeds.
      try { midiInputStream.close();   midiInputStream = null; } 
      catch ( Exception e ) { e.printStackTrace(); streamException = e; }
      if ( streamException != null )
         throw new MidiUnavailableException(streamException.toString());
      if ( pipeException != null )
         throw new MidiUnavailableException(pipeException.toString());
   }

   private void closeOutDevice()
      throws MidiUnavailableException
   {
      Exception streamException = null;
      Exception pipeException = null;

      try { midiOutputStream.close(); } 
      catch ( Exception e ) { e.printStackTrace(); streamException = e; }

      // For MIDIBOTH the output pipe is the same object as the input pipe, which closeInDevice
      // already closes, so it is not closed a second time here.
      if ( type != MIDIBOTH )
         try { midiOutputPipe.close(); } 
         catch ( Exception e ) { e.printStackTrace(); pipeException = e; }

      if ( streamException != null )
         throw new MidiUnavailableException(streamException.toString());
      if ( pipeException != null )
         throw new MidiUnavailableException(pipeException.toString());
   }

   /**
    * Closes this device.
    * Closing this device causes all Transmitters and Receivers
    * that it opened to be closed aswell.
    */
   public void close()
   {
      synchronized(sObj)
      {
         if ( !isOpen() )
            return;
         // Cleared first and under sObj, so canSend/canReceive reject traffic during the rest of
         // the shutdown. The later 3-second pause also holds sObj, so sends and a new open wait
         // for it.
         open = false;
         closeAllTransmitters();
         closeAllReceivers();
         try { closeDevices(); } catch ( Throwable th ) { System.out.println("ERROR CLOSING MIDI DEVICES"); th.printStackTrace(); } // dont throw
         try { Thread.sleep(3000L); } catch ( Throwable th ) { };
         return;
      }
   }

   /**
    * The loop ends only because each close removes its own element from the list; a close that
    * left its element in place would spin forever.
    */
   void closeAllTransmitters()
   {
      while ( !transmitters.isEmpty() )
      {
         Transmitter t = transmitters.firstElement();
         t.close(); // this should singly remove wherever it is used.
      }
   }

   void closeAllReceivers()
   {
      while ( !receivers.isEmpty() )
      {
         Receiver r = receivers.firstElement();
         r.close(); // this should singly remove wherever it is used.
      }
   }

   public Info getDeviceInfo()
   {
      return info;
   }

   /**
    * By the MidiDevice convention -1 means no limit; a device without an output side offers 0
    * receivers.
    */
   public int getMaxReceivers()
   {
      return ( output ? -1 : 0 );
   }

   public int getMaxTransmitters()
   {
      return ( input ? -1 : 0 );
   }

   /**
    * Returns 0 while closed, so messages deposited on a closed device would carry no meaningful
    * time.
    */
   public long getMicrosecondPosition()
   {
      if ( !isOpen() )
         return 0;
      return ( 1000 * System.currentTimeMillis() ) - start;
   }

   public Receiver getReceiver()
      throws MidiUnavailableException
   {
      if ( !output )
         throw new MidiUnavailableException("No Receiver available");
      // Each call makes a new receiver and records it so close() can close it; throws only when
      // the device has no output side, not when it is closed.
      Receiver receiver = new ElritorLinuxMidiReceiver();
      receivers.addElement( receiver );
      return receiver;
   }

   public List<Receiver> getReceivers()
   {
      return receivers;
   }

   public Transmitter getTransmitter()
      throws MidiUnavailableException
   {
      if ( !input )
         throw new MidiUnavailableException("No Transmitter available");
      ElritorLinuxMidiTransmitter transmitter = new ElritorLinuxMidiTransmitter();
      transmitters.addElement( transmitter );
      
      return transmitter;
   }

   public List<Transmitter> getTransmitters()
   {
      return transmitters;
   }

   public boolean isOpen()
   {
      return open;
   }

   public boolean canSend()
   {
      return output && isOpen();
   }

   public boolean canReceive()
   {
      return input && isOpen();
   }

   protected void finalize()
   {
      try { closeAllDevices(); } catch ( Throwable th ) { th.printStackTrace(); }
   }

   /**
    * Subclass used to reach ShortMessage's protected getDataLength, which gives the number of data
    * bytes that follow a status byte.
    */
   class ShortMsg extends ShortMessage
   {
      ShortMsg()
      {
         super();
      }

      ShortMsg ( byte[] data )
      {
         super(data);
      }

      int getMessLen(int status) throws InvalidMidiDataException
      {
         return super.getDataLength(status);
      }
   }

   /**
    * One shared instance used only for that length lookup, never sent.
    */
   private ShortMsg msgCalc = new ShortMsg();

   /**
    * The length argument is ignored; the byte count comes from the status byte. A note-on status
    * (0x90) has 2 data bytes and gives a 3-byte message, while a program change (0xC0) has 1 and
    * gives 2 bytes. A status that getDataLength rejects throws, and the message is silently
    * dropped.
    */
   public void depositShort(int length, byte one, byte two, byte three)
   {
      try
      {
         byte[] bb = null;
         int le = msgCalc.getMessLen(one & 0xFF);
         switch ( le )
         {
            case 0 : bb = new byte[] { one }; break;
            case 1 : bb = new byte[] { one, two }; break;
            case 2 : bb = new byte[] { one, two, three }; break;
         }
         ShortMsg mm = new ShortMsg(bb);
         notifyTransmitters(mm);
      }
      catch ( Exception e ) { }
   }

   /**
    * Only the first length bytes of midichunk form the message; invalid sysex data is reported on
    * stdout and the message is dropped.
    */
   public void depositSysex(int length, byte[] midichunk)
   {
      SysexMessage sem = new SysexMessage();
      try
      {
         sem.setMessage( midichunk, length );
         notifyTransmitters(sem);
      } catch ( Exception es ) { System.out.println("ERROR CREATING SYSEX!"); es.printStackTrace(); }
   }

   /**
    * Nothing is delivered while the device is closed or has no input side, nor to a transmitter
    * with no receiver. The timestamp is taken again for each transmitter.
    */
   private void notifyTransmitters( MidiMessage mm )
   {
      if ( !canReceive() )
         return;
      // Iterates over a copy so a transmitter can be closed by another thread during delivery
      // without disturbing the loop.
      Collection<Transmitter> c = new Vector<Transmitter>(transmitters);
      for ( Transmitter t : c )
         if ( t.getReceiver() != null )
            t.getReceiver().send ( mm, getMicrosecondPosition() );
   }

   /**
    * Holds at most one receiver; close only removes it from the device's list and leaves the
    * receiver reference set.
    */
   class ElritorLinuxMidiTransmitter implements Transmitter
   {
      private Receiver receiver = null;

      public ElritorLinuxMidiTransmitter()
      {
         super();
      }

      public void setReceiver(Receiver receiver) { this.receiver = receiver; }
      public Receiver getReceiver() { return receiver; }
      public void close() { transmitters.removeElement(this); }
   }

   /**
    * Static, so rcount counts receivers created and not yet closed across every device instance;
    * each receiver keeps the value current at its creation.
    */
   private static int rcount = 0;
   private static int tcount = 0;

   class ElritorLinuxMidiReceiver implements Receiver
   {
      private int count = 0;
      public ElritorLinuxMidiReceiver()
      {
         super();
         rcount++;
         count = rcount;
      }
      public void close() { rcount--;  receivers.removeElement(this); }

      /**
       * The timestamp is ignored and every message, short or sysex, is passed whole (length and
       * bytes) to the switch's sendSysex. Nothing is sent while the device is closed or has no
       * output side.
       */
      public void send(MidiMessage midiMessage, long param) 
      {
         synchronized(sObj)
         {
            if ( !canSend() )
               return;
            lmds.sendSysex(midiMessage.getLength(), midiMessage.getMessage());
         }
      }
   }

}
