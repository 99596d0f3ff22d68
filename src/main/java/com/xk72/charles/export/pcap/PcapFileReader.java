/*
 * Reads a pcap capture file one record at a time and turns IPv4 TCP segments into TcpPacket
 * objects. The constructor consumes and checks the global header, using the magic number to decide
 * whether every later readShort and readInt call swaps bytes, and it rejects any link type other
 * than Ethernet. Each readNextPacket call reads one record header and its captured bytes, removes
 * the Ethernet header, and passes the rest to parsePacket, which decodes the IP and TCP headers.
 * The stream position and the swap flag are the only state carried between calls, so calls must
 * happen one after another on a single stream. readNextPacket returns PcapRecord.END at end of
 * file and null for each record it skips, and close releases the file.
 */
package com.xk72.charles.export.pcap;

import com.xk72.io.DefaultBitInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PcapFileReader {
   private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.PcapFileReader");

   private final DataInputStream input;
   private final long fileLength;
   private final long magic;
   private final long linkType;
   private boolean bigEndian;
   
   private int destinationPort;
   
   private int syn;
   private int ack;
   private long fin;
   private long rst;
   
   /**
    * The constructor accepts only this link-type value from the global header and rejects the file
    * for any other value.
    */
   private static final int ETHERNET_LINK_TYPE = 1;
   private static final int WIRELESS_LINK_TYPE = 105;

   /**
    * Consumes the 24-byte global header (4+2+2+4+4+4+4 bytes), so the stream sits at the first
    * record when the constructor returns; on any IOException the stream is closed before
    * rethrowing, so a rejected file does not keep its handle open.
    */
   public PcapFileReader(File file) throws IOException {
      input = new DataInputStream(new FileInputStream(file));
      fileLength = file.length();
      try {

      // The magic is read in DataInputStream's big-endian order before the swap flag is set; a
      // file written in the other byte order reads as 0xd4c3b2a1, which turns on byte swapping for
      // every later read.
      magic = readInt();

      if (magic == 0xa1b2c3d4) {
         // file byte order matches the reader
      } else if (magic == 0xd4c3b2a1) {
         bigEndian = true;
      } else {
         throw new IOException("Not a valid pcap file");
      }
      
      // These values are read only to move the stream past them; none is used afterwards.
      final int versionMajor = readShort();
      final int versionMinor = readShort();
      final long timeZoneDiff = readInt();
      final long timeStamp = readInt();
      final long captureLength = readInt();
      linkType = readInt();
      if (linkType != ETHERNET_LINK_TYPE) {
         throw new IOException("Only Ethernet pcap files are supported");
      }
      } catch (IOException e) {
         input.close();
         throw e;
      }
   }
   
   // This is NOT MULTITHREADED!!!
   public final PcapRecord readNextPacket() throws IOException {
      // Each record starts with a 16-byte header of four ints: seconds, microseconds, captured
      // length and original length. An EOF on the first int counts as a clean end and returns END,
      // while an EOF later in the record propagates.
      try {
         long timeStampSec;
         try {
            timeStampSec = readInt();
         } catch (EOFException e) {
            return PcapRecord.END;
         }
         
         long timeStampUSec = readInt();
         int captureLength = readInt();
         int originalLength = readInt();
         
         // Rejects a negative length, or one larger than the whole file, before it sizes the
         // array; a file length of zero skips the upper bound.
         if (captureLength < 0 || (fileLength > 0 && captureLength > fileLength)) {
            throw new IOException("Invalid pcap packet length: " + captureLength);
         }
         
         // The captured bytes are consumed before any of the null returns below, so the stream
         // stays aligned on the next record header even when this packet is skipped.
         byte[] packetData = new byte[captureLength];
         input.read(packetData);

         // A packet cut short by the capture's snapshot length is skipped, for example 96 of 1514
         // bytes captured.
         if (captureLength < originalLength) {
            return null;
         }

         try (DefaultBitInputStream bis = new DefaultBitInputStream(new ByteArrayInputStream(packetData))) {
            if (linkType == ETHERNET_LINK_TYPE) {
               // The Ethernet header is 14 bytes (destination MAC, source MAC, then a 2-byte
               // EtherType), which leaves the stream at the start of the IP header.
               final byte[] dstMacAddress = new byte[6];
               final byte[] srcMacAddress = new byte[6];

               bis.read(dstMacAddress);
               bis.read(srcMacAddress);

               final int packetType = bis.readUnsignedShort();
               // Only EtherType 0x800 goes on to IP parsing; every other value, listed or not,
               // logs a warning and skips the packet.
               switch (packetType) {
                  case 0x800: // IP
                     break;
                  case 0x806: // ARP
                  case 0x8100: // 802.1Q
                  case 0x86dd: // IPv6
                  default:
                     if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("PCAP importer: Only IP packets supported: " + packetType);
                     }
                     return null;
               }
            } else if (linkType == WIRELESS_LINK_TYPE) {
               return null;
               
            } else {
               return null;
            }

            // A null from parsePacket is passed through unchanged, so callers treat null as
            // skip-and-read-again and END as the stop signal.
            final PcapRecord packet = parsePacket(bis, timeStampSec, timeStampUSec);
            return packet;
         }
      } catch (Throwable e) {
         // Rethrows IOException and any other exception unchanged.
         throw sneakyThrow(e);
      }
   }
   
   /**
    * Decodes the IPv4 header with bit-level reads and returns a TcpPacket only for an unfragmented
    * TCP segment. It returns null for other IP versions, fragments and other protocols, and throws
    * when the lengths contradict each other.
    */
   private static PcapRecord parsePacket(final DefaultBitInputStream bis, final long timeStampSec, final long timeStampUSec) throws IOException {
      // IPv4 Header
      final int ipVersion = bis.readBits(4);
      if (ipVersion != 4) {
         System.err.println("PCAP importer: Only IPv4 supported: " + ipVersion);
         return null;
      }
      
      // IHL counts 32-bit words, and the shift by 2 turns it into bytes: 5 gives 20, the minimum
      // header, so the option skip below is 0.
      final int headerLength = bis.readBits(4) << 2;
      final int ds = bis.readUnsignedByte();
      final int totalLength = bis.readUnsignedShort();
      final int identification = bis.readUnsignedShort();
      
      final boolean flagReserved = bis.readBoolean();
      final boolean flagDontFragment = bis.readBoolean();
      final boolean flagMoreFragments = bis.readBoolean();
      final int fragmentOffset = bis.readBits(13);
      final int ttl = bis.readUnsignedByte();
      final int protocol = bis.readUnsignedByte();
      final int headerChecksum = bis.readUnsignedShort();
      final byte[] srcAddressBytes = new byte[4];
      final byte[] dstAddressBytes = new byte[4];
      
      bis.read(srcAddressBytes);
      bis.read(dstAddressBytes);
      bis.skipBytes(headerLength - 20); // IP options
      
      // Checked only after the whole header has been read; a nonzero offset marks a later
      // fragment, which does not begin with a TCP header.
      if (fragmentOffset != 0) {
         System.err.println("PCAP importer: Fragmented packet not supported");
         return null;
      }
      
      if (protocol == 6) { // TCP
         final int sourcePort = bis.readUnsignedShort();
         final int destinationPort = bis.readUnsignedShort();
         final int sequenceNumber = bis.readInt();
         final int ackNumber = bis.readInt();
         // The data offset also counts 32-bit words, so 5 gives a 20-byte TCP header with no
         // options.
         final int tcpHeaderLength = bis.readBits(4) << 2;
         // The remaining 12 bits of this 16-bit word are consumed as four bits and eight booleans
         // so that the next read starts at the window field; only four of the booleans are stored
         // in the packet.
         final int r = bis.readBits(4);
         final boolean f1 = bis.readBoolean();
         final boolean f2 = bis.readBoolean();
         final boolean f3 = bis.readBoolean();
         final boolean finFlag = bis.readBoolean();
         final boolean pshFlag = bis.readBoolean();
         final boolean ackFlag = bis.readBoolean();
         final boolean synFlag = bis.readBoolean();
         final boolean rstFlag = bis.readBoolean();
         final int tcpWindowSize = bis.readUnsignedShort();
         final int checksum = bis.readUnsignedShort();
         final int urgentPtr = bis.readUnsignedShort();
         
         bis.skipBytes(tcpHeaderLength - 20); // TCP options
         
         // The payload size comes from the IP total length, not from the captured size: a total of
         // 60 with a 20-byte IP header and a 20-byte TCP header leaves 20 bytes, and a negative
         // result throws.
         final int payloadLength = totalLength - headerLength - tcpHeaderLength;
         if (payloadLength < 0) {
            throw new IOException("Invalid TCP payload length: " + payloadLength);
         }
         final byte[] payload = new byte[payloadLength];
         bis.read(payload);
         
         final TcpPacket packet = new TcpPacket();
         // Converts to milliseconds: 2 s and 500000 µs give 2500.
         packet.timestamp = timeStampSec * 1000 + timeStampUSec / 1000;
         packet.srcAddressBytes = srcAddressBytes;
         packet.dstAddressBytes = dstAddressBytes;
         packet.srcPort = sourcePort;
         packet.dstPort = destinationPort;
         packet.syn = synFlag;
         packet.fin = finFlag;
         packet.rst = rstFlag;
         packet.ack = ackFlag;
         packet.sequenceNumber = sequenceNumber;
         packet.ackNumber = ackNumber;
         packet.payload = payload;
         return packet;
         
      } else if (protocol == 17) { // UDP
         return null;
         
      } else {
         return null;
      }
   }
   
   public final void close() throws IOException {
      input.close();
   }

   /**
    * When swapping, the two bytes are exchanged and bit 15 is sign-extended, so 0x0200 becomes 2
    * and 0x00FF becomes 0xFF00, which is -256.
    */
   private int readShort() throws IOException {
      if (bigEndian) {
         final int value = input.readUnsignedShort();
         int swapped = ((((value) >>> 8) & 0xFF) | ((( value ) << 8) & 0xFF00));
         if ((swapped & 0x8000) != 0) {
            swapped |= 0xFFFF0000;
         }
         return swapped;
      } else {
         return input.readUnsignedShort();
      }
   }
   
   /**
    * Reverses all four bytes when swapping, so 0x01000000 becomes 1 and 0xd4c3b2a1 becomes
    * 0xa1b2c3d4.
    */
   private int readInt() throws IOException {
      if (bigEndian) {
         final int i = input.readInt();
         return (i >>> 24 | i >> 8 & 0xff00 | i << 8 & 0xff0000 | i << 24);
      } else {
         return input.readInt();
      }
   }

   /**
    * Applies the same four-byte reversal as readInt to a value that has already been read.
    */
   private static int swapInt(int i) {
      return (i >>> 24 | i >> 8 & 0xff00 | i << 8 & 0xff0000 | i << 24);
   }

   /**
    * Swaps and sign-extends, so 0x80FF becomes 0xFF80 and then -128.
    */
   private static int swapSignedShort(int value) {
      int swapped = ((((value) >>> 8) & 0xFF) | ((( value ) << 8) & 0xFF00));
      if ((swapped & 0x8000) != 0) {
         swapped |= 0xFFFF0000;
      }
      return swapped;
   }
   
   /**
    * Swaps without sign extension, so 0x1234 becomes 0x3412 and stays positive.
    */
   private static int swapUnsignedShort(int value) {
      return ((((value) >>> 8) & 0xFF) | ((( value ) << 8) & 0xFF00));
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erasure means the cast to T is not checked at run time, so the original throwable is
      // thrown as is, and readNextPacket can rethrow checked exceptions without wrapping them.
      throw (T) thrown;
   }
}
