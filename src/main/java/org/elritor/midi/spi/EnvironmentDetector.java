/*
 * Classifies the running platform from the os.name property, checks the Java version, and supplies
 * the paths of the device list file and a buffer-size setting. OS detection tests three prefix
 * patterns in order and caches the first match, falling back to LINUX. The file helpers build
 * paths in the working directory (user.dir) and in the classpath package folder. getLongBufLen
 * reads an optional size file there and enforces a lower bound.
 */
package org.elritor.midi.spi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class EnvironmentDetector
{
   public static final int LINUX = 0, MAC = 1, QDOS = 2;

   /**
    * Caches the detected platform; -1 means detection has not run yet.
    */
   private static int          platform        = -1;
   private static ArrayList<Pattern>    platformNames   = new ArrayList<Pattern>();

   /**
    * Lower-cased so it can be compared with the lower-case name patterns.
    */
   private static String       os_name         = System.getProperty("os.name").toLowerCase();

   private static boolean      linux           = false;
   private static String       java_vm         = System.getProperty( "java.version" ).toLowerCase();
   private static final String valid_vm        = "1.5";
   private static final String linuxdevices    = "linuxdevices";
   private static final String spi_path        = "org/elritor/midi/spi/";
   private static final String userDir         = System.getProperty("user.dir");
   private static final String linuxNames      = "sunos|solaris|linux|aix|freebsd|irix|mpe/ix|unix|hp-ux";
   private static final String macNames        = "mac os|macos";
   private static final String qdosNames       = "netware|os/2|windows";
   private static final String delim           = "|";
   private static int LONGBUFLEN = 2048000;
   private static final String  kfuenfspi_size    = "kfuenfspi.siz";

   static
   {
      platformNames.add(Pattern.compile(linuxNames));
      platformNames.add(Pattern.compile(macNames));
      platformNames.add(Pattern.compile(qdosNames));
   }

   /**
    * lookingAt requires a match at the start of the name: "windows 10" gives QDOS (index 2) and
    * "mac os x" gives MAC (index 1). A name that matches no pattern stays LINUX.
    */
   public static int osDetect()
   {
      if (platform < 0)
      {
         platform = LINUX;
         for ( int q = 0; q < platformNames.size(); q++ )
         {
            if ( platformNames.get(q).matcher(os_name).lookingAt() )
            {
               platform = q;
               break;
            }
         }
      }
      return platform;
   }

   public static boolean isLinux()
   {
      return osDetect() == LINUX;
   }

   public static boolean isMacOS()
   {
      return osDetect() == MAC;
   }

   public static boolean isQdos()
   {
      return osDetect() == QDOS;
   }

   /**
    * Plain string comparison, not numeric: "1.6.0_45" sorts after "1.5" and passes, while "1.4.2"
    * sorts before it and fails.
    */
   public static boolean isValidVM()
   {
      return valid_vm.compareTo(java_vm) <= 0;
   }

   public static String[] getLinuxNames()
   {
      return toArr(linuxNames, delim);
   }

   public static String[] getMacNames()
   {
      return toArr(macNames, delim);
   }

   public static String[] getQdosNames()
   {
      return toArr(qdosNames, delim);
   }

   /**
    * Splits on any character of delim; "mac os|macos" gives {"mac os", "macos"}.
    */
   public static String[] toArr(String names, String delim)
   {
      StringTokenizer st = new StringTokenizer( names, delim );
      int c = st.countTokens();
      String [] ln = new String[c];
      for ( int q = 0; q < c; q++ )
         ln[q] = st.nextToken();
      return ln;
   }

   /**
    * A classpath resource path, not a file path; the provider loads it through the system class
    * loader.
    */
   public static String getStandardDeviceFile() 
   {
      return spi_path + linuxdevices;
   }

   public static String getUserConfiguredDeviceFile(String path)
   {
      return path + java.io.File.separator + linuxdevices;
   }

   public static String getUserDeviceFile()
   {
      return getUserConfiguredDeviceFile(userDir);
   }


   /**
    * Reads only the first line of the size file. A value below 2048000 is raised to it, so "1000"
    * gives 2048000 and "4096000" stays. The result is stored in the static field, so a missing,
    * empty or non-numeric file returns whatever was last set. Exceptions are reported on stderr
    * and never thrown to the caller.
    */
   public static int getLongBufLen()
   {
      InputStream devstream = null;
      String sizefile = userDir + File.separator + kfuenfspi_size;
      File f = new File(sizefile);
      
      
      if ( f.exists() && f.canRead() )
         try
         {
            try
            {
               devstream = new FileInputStream(f);
               LineNumberReader lnr = new LineNumberReader( new InputStreamReader( devstream ) );
               String line = lnr.readLine();
               line = line.trim();
               if ( line.length() > 0 )
                  LONGBUFLEN =  Integer.parseInt(line);
               if ( LONGBUFLEN < 2048000 )
                  LONGBUFLEN = 2048000;
               System.out.println("read from file LONGBUFLEN == " + LONGBUFLEN);
            }
            catch ( Throwable thr ) { System.err.println("Failed trying to load long size from: " + sizefile); }
         }
         finally
         {
            try { devstream.close(); } catch ( Throwable th ) { System.err.println(th.toString()); }
         }
      
      return LONGBUFLEN;
   }
 


}
