/*
 * Lists the machine's non-loopback, non-link-local, non-wildcard, non-multicast addresses, each
 * paired with its interface, and findPreferredAddress sorts them with
 * LocalNetworkAddressComparator and takes the first. The class also holds reflection helpers that
 * walk a class's superclass chain to find the actual type argument that the class, or an ancestor,
 * supplies to a generic interface.
 */
package com.xk72.charles.network;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalNetworkAddress {
   /**
    * Both fields are public and mutable, and LocalNetworkAddressComparator reads them directly.
    */
   public NetworkInterface networkInterface;
   public InetAddress address;
   
   private LocalNetworkAddress(final NetworkInterface networkInterface, final InetAddress address) {
      this.networkInterface = networkInterface;
      this.address = address;
   }

   public final NetworkInterface getNetworkInterface() {
      return networkInterface;
   }

   public final InetAddress getAddress() {
      return address;
   }

   /**
    * Adds one entry per qualifying address, so an interface with several usable addresses appears
    * several times.
    */
   public static List<LocalNetworkAddress> listLocalAddresses() throws SocketException {
      final List<LocalNetworkAddress> addresses = new ArrayList<LocalNetworkAddress>();
      final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
         final NetworkInterface networkInterface = interfaces.nextElement();
         final List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
         for (final InetAddress address : inetAddresses) {
            if (isUsableAddress(address)) {
               addresses.add(new LocalNetworkAddress(networkInterface, address));
            }
         }
      }
      
      return addresses;
   }

   /**
    * After sorting, IPv4 (4-byte) addresses come ahead of IPv6 (16-byte) ones and ties are ordered
    * by interface display name; an empty list yields null.
    */
   public static LocalNetworkAddress findPreferredAddress() throws SocketException {
      final List<LocalNetworkAddress> addresses = listLocalAddresses();
      Collections.sort(addresses, new LocalNetworkAddressComparator());
      if (!addresses.isEmpty()) {
         final LocalNetworkAddress address = addresses.get(0);
         return address;
      } else {
         return null;
      }
   }
   
   /**
    * Excludes wildcard, link-local (169.254.x.x, fe80::), loopback and multicast addresses.
    */
   private static boolean isUsableAddress(final InetAddress address) {
      return !address.isAnyLocalAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress() && !address.isMulticastAddress();
   }

   /**
    * Leaves both fields null, and the comparator would fail on an instance built this way.
    */
   public LocalNetworkAddress() {}

   /**
    * Given a Class object and an interface that it implements, get the generic type parameter.
    */
   public static Class<?> resolveTypeArgument(Class<?> clazz, final Class<?> targetInterface) {
      Type type;
      // Returns null unless the argument resolves to a plain Class, so a parameterized type such
      // as List<String>, a wildcard or an unresolved variable all give null.
      if ((type = findGenericTypeArgument(clazz, targetInterface, 0)) instanceof Class<?>) {
         return (Class<?>)type;
      } else {
         return null;
      }
   }

   public static Class<?> resolveTypeArgument(Class<?> clazz, final Class<?> targetInterface, int ordinal) {
      Type type;
      // Same as the two-argument form but picks the argument at ordinal; an ordinal beyond the
      // interface's parameter count throws ArrayIndexOutOfBoundsException.
      if ((type = findGenericTypeArgument(clazz, targetInterface, ordinal)) instanceof Class<?>) {
         return (Class<?>)type;
      } else {
         return null;
      }
   }

   private static Type findTypeArgument(Class<?> clazz, final Class<?> targetInterface) {
      return findGenericTypeArgument(clazz, targetInterface, 0);
   }

   /**
    * Example: for B extends A<String> and A<T> implements Comparable<T>, the pass over B records T
    * to String from A<String>, and the pass over A finds Comparable<T> and resolves T to String.
    * Only interfaces listed directly on each class are checked, not interfaces they extend.
    */
   public static Type findGenericTypeArgument(Class<?> clazz, final Class<?> targetInterface, final int ordinal) {
      Type type;
      
      // Maps type variables of superclasses to the arguments given by their subclasses
      final Map<Type, Type> typeArguments = new HashMap<Type, Type>();
      while (clazz != null) {
         // Search interfaces first
         for (final Type classInterface : clazz.getGenericInterfaces()) {
            if (classInterface instanceof ParameterizedType && ((ParameterizedType)classInterface).getRawType().equals(targetInterface)) {
               type = ((ParameterizedType)classInterface).getActualTypeArguments()[ordinal];
               // Follows variable-to-argument links upward; a variable with no mapping gives null,
               // which ends the loop and is returned.
               while (type instanceof TypeVariable<?>) {
                  type = typeArguments.get(type);
               }
               
               return type;
            }
         }
         
         final Class<?> superClass = clazz.getSuperclass();
         if (superClass != null) {
            type = clazz.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
               final Type[] actualTypeArguments = ((ParameterizedType)type).getActualTypeArguments();
               final TypeVariable<?>[] parameters = superClass.getTypeParameters();
               // Records each superclass type parameter against the argument this subclass
               // supplies, by position.
               for (int i = 0; i < actualTypeArguments.length; i++) {
                  typeArguments.put(parameters[i], actualTypeArguments[i]);
               }
            }
         }
         
         clazz = superClass;
      }
      
      return null;
   }
}
