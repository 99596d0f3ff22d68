/*
 * Orders LocalNetworkAddress values for findPreferredAddress, with shorter address byte arrays
 * first, so IPv4 comes before IPv6, then by interface display name, with null names last.
 */
package com.xk72.charles.network;

import java.util.Comparator;

public final class LocalNetworkAddressComparator implements Comparator {
   /**
    * Applies the same ordering as compare but reads the public fields instead of the getters.
    */
   private static int compareAddresses(final LocalNetworkAddress address1, final LocalNetworkAddress address2) {
      final byte[] address1Bytes = address1.address.getAddress();
      final byte[] address2Bytes = address2.address.getAddress();

      if (address1Bytes.length < address2Bytes.length) {
         return -1;
      } else if (address1Bytes.length > address2Bytes.length) {
         return 1;
      }

      final String name1 = address1.networkInterface.getDisplayName();
      final String name2 = address2.networkInterface.getDisplayName();
      if (name1 == name2) {
         return 0;
      } else if (name1 == null) {
         return 1;
      } else if (name2 == null) {
         return -1;
      } else {
         return name1.compareTo(name2);
      }
   }

   @Override
   public final int compare(Object o1, Object o2) {
      final LocalNetworkAddress address1 = (LocalNetworkAddress)o1;
      final LocalNetworkAddress address2 = (LocalNetworkAddress)o2;

      // IPv4 first
      final byte[] address1Bytes = address1.getAddress().getAddress();
      final byte[] address2Bytes = address2.getAddress().getAddress();
   
      // A 4-byte IPv4 address sorts before a 16-byte IPv6 address whatever their interfaces are.
      if (address1Bytes.length < address2Bytes.length) {
         return -1;
      } else if (address1Bytes.length > address2Bytes.length) {
         return 1;
      }
      
      final String name1 = address1.getNetworkInterface().getDisplayName();
      final String name2 = address2.getNetworkInterface().getDisplayName();
      // Reference equality returns 0 when both names are null; otherwise a null name sorts after
      // any non-null one, and the rest compare lexically, so "en0" comes before "en1".
      if (name1 == name2) {
         return 0;
      } else if (name1 == null) {
         return 1;
      } else if (name2 == null) {
         return -1;
      } else {
         return name1.compareTo(name2);
      }
   }
}
